package com.welvelor.login.zoo.provision.interfaces;

/**
 * A progress update: a message to show, or an amount of work done.
 */
public record Progress(String message, int amount) {

	/**
	 * Amount 0 marks a message-only update; update leaves the message null.
	 */
	public static Progress progress(String message) {
		return new Progress(message, 0);
	}

	public static Progress update(int amount) {
		return new Progress(null, amount);
	}
}

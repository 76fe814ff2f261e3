package com.welvelor.login.oauth.users;

/**
 * The application a company runs, by the name the user validation service gives it.
 */
public record Application(String name) {

	/**
	 * Always a new record; records with equal names are equal.
	 */
	public static Application get(String name) {
		return new Application(name);
	}
}

package com.welvelor.login.zoo.utils;

/**
 * Interface where the common properties are defined.
 */
public interface Properties {

	/**
	 * Property names shared across modules; the values act as keys and must not change.
	 */
	public static final String CLEAR_CACHE = "clear.cache";

	public static final String CACHE_CLEARED = "cache.cleared";
	
	public static final String CLEAR_CACHE_CLEAR = "clear";

	public static final String RX_ID_PROPERTY = "candata.rx.id";

}

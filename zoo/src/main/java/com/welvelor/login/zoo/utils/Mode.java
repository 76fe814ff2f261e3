/*
 * Two run modes; declaration order makes Development ordinal 0 and Production ordinal 1.
 */
package com.welvelor.login.zoo.utils;

public enum Mode {
	
	Development,
	
	Production;

}

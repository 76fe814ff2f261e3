package com.welvelor.login.oauth.beans;

import com.welvelor.login.oauth.oauth2.Constants;

public enum Environment {

	Test,

	Production;

	public static final String ENVIRONMENT_PROPERTY = "candata.environment";

	/**
	 * The environment this launcher talks to, from the candata.environment property.
	 */
	public static Environment get() {
		// Unset means Production; valueOf is case-sensitive, so anything but Test or Production
		// throws.
		return valueOf(System.getProperty(ENVIRONMENT_PROPERTY, Production.name()));
	}

	public String getURLInsert() {
		return (this == Test) ? Constants.DEVEL_DOMAIN_INSERT : Constants.EMPTY;
	}
}

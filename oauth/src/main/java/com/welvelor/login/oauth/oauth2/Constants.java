/*
 * Shared strings for the login flows: the support email domain, the test realm suffix, the
 * Authorization header parts and system property names, plus a helper that builds a bearer value.
 */
package com.welvelor.login.oauth.oauth2;

public class Constants {
	public static final String SUPPORT_EMAIL_DOMAIN = "@company.example";
	public static final String TEST_REALM = "-test";
	public static final String EMPTY = "";
	public static final String AUTH_HEADER = "Authorization";
	public static final String BEARER = "Bearer ";
	public static final String DEVEL_DOMAIN_INSERT = ".devel";
	public static final String RX_ID_PROPERTY = "candata.rx.id";
	public static final String CANDATA_CLIENT_PROPERTY = "candatag.client";
	public static final String CANDATA_URL_PROPERTY = "candata.url";
	public static final String CANDATA_COMPANY_PROPERTY = "candata.company";
	public static final String CANDATA_NAMESPACE_PROPERTY = "candata.namespace";
	public static final String CANDATA_USERNAME_PROPERTY = "candata.username";
	
	/**
	 * Builds a header value by prefixing the scheme, so buildBearer("abc") yields "Bearer abc" for
	 * the Authorization header.
	 */
	public static String buildBearer (String token) {
		return BEARER + token;
	}
}

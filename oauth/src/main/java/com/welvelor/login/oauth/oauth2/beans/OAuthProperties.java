/*
 * Builds the FlowProperties of a company user's sign-in: the token and authorization endpoints of
 * the company's realm, the shared client id with the company's own secret, and the workforce-pool
 * audience of that realm. Either endpoint can be replaced by a system property whose value may
 * hold {0} for the realm. It also derives the service account and the IAM proxy audience used
 * after the sign-in.
 */
package com.welvelor.login.oauth.oauth2.beans;

import com.welvelor.login.oauth.beans.FlowProperties;
import com.welvelor.login.oauth.users.Company;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

/**
 * The sign-in of a company's user: the company realm's endpoints, and what its tokens are
 * exchanged for.
 */
public class OAuthProperties {

	public static final String AUTH_URL_PROPERTY = "candata.auth.url";
	public static final String TOKEN_URL_PROPERTY = "candata.token.url";

	static final String AUTH_URL = "https://sso.vendor.example/realms/{0}/protocol/openid-connect/auth";
	static final String TOKEN_URL = "https://sso.vendor.example/realms/{0}/protocol/openid-connect/token";

	static final String CLIENT_ID = "candata-login";
	/**
	 * For a company whose realm is north this gives
	 * //iam.googleapis.com/locations/global/workforcePools/candata/providers/north.
	 */
	static final String AUDIENCE = "//iam.googleapis.com/locations/global/workforcePools/candata/providers/{0}";
	/**
	 * Filled with the namespace, not the realm, so namespace north gives
	 * north-proxy@candata-iam.iam.gserviceaccount.com.
	 */
	static final String SERVICE_ACCOUNT = "{0}-proxy@candata-iam.iam.gserviceaccount.com";
	static final String IAM_PROXY_AUDIENCE = "candata-iam-proxy";

	public static FlowProperties build(String email, Company company, Boolean rememberMe) {
		return new FlowProperties(
				url(TOKEN_URL_PROPERTY, TOKEN_URL, company.getRealm()),
				url(AUTH_URL_PROPERTY, AUTH_URL, company.getRealm()),
				CLIENT_ID,
				company.getClientSecret(),
				getAudience(company),
				email,
				company,
				rememberMe);
	}

	public static String getAudience(Company company) {
		return MessageFormat.format(AUDIENCE, company.getRealm());
	}

	public static String getServiceAccount(Company company) {
		return MessageFormat.format(SERVICE_ACCOUNT, company.getNamespace());
	}

	public static String getIAMProxyAudience(Company company) {
		// Production adds nothing, and Test appends Constants.DEVEL_DOMAIN_INSERT through
		// Environment.getURLInsert.
		return IAM_PROXY_AUDIENCE + company.getEnvironment().getURLInsert();
	}

	/**
	 * The address in the given property, else the default; {0} is filled with the argument.
	 */
	public static URL url(String property, String defaultURL, Object argument) {
		try {
			// MessageFormat treats single quotes as escapes, so an apostrophe meant literally in a
			// property value must be doubled.
			return new URL(MessageFormat.format(System.getProperty(property, defaultURL), argument));
		} catch (MalformedURLException e) {
			// Rethrown unchecked so that build and other callers need no throws clause.
			throw new IllegalArgumentException(e);
		}
	}
}

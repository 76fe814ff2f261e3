/*
 * Builds the two FlowProperties of one support email. Both use the same Google authorization and
 * token endpoints, which the candata.support.* properties can override. Each has its own client id
 * and secret and a freshly made company named support in Test or Production. The client id also
 * serves as the audience, and both flows ask to remember the account. The caller picks one flow,
 * as TokenRefreshServiceImpl does by the company's environment.
 */
package com.welvelor.login.oauth.support.oauth2.beans;

import com.welvelor.login.oauth.beans.Environment;
import com.welvelor.login.oauth.beans.FlowProperties;
import com.welvelor.login.oauth.oauth2.beans.OAuthProperties;
import com.welvelor.login.oauth.users.Application;
import com.welvelor.login.oauth.users.Company;

/**
 * The support staff's sign-in: one flow for the test environment, one for production.
 */
public class OAuthSupportProperties {

	public record Flows(FlowProperties testProperties, FlowProperties productionProperties) {
	}

	public static final String AUTH_URL_PROPERTY = "candata.support.auth.url";
	public static final String TOKEN_URL_PROPERTY = "candata.support.token.url";

	static final String AUTH_URL = "https://accounts.google.com/o/oauth2/auth";
	static final String TOKEN_URL = "https://oauth2.googleapis.com/token";

	static final String TEST_CLIENT_ID = "TEST_CLIENT_ID.apps.googleusercontent.com";
	static final String TEST_SECRET = "TEST_CLIENT_SECRET";
	static final String PRODUCTION_CLIENT_ID = "PRODUCTION_CLIENT_ID.apps.googleusercontent.com";
	static final String PRODUCTION_SECRET = "PRODUCTION_CLIENT_SECRET";
	static final String SUPPORT_COMPANY = "support";

	public static Flows build(String email) {
		return new Flows(
				build(email, TEST_CLIENT_ID, TEST_SECRET, Environment.Test),
				build(email, PRODUCTION_CLIENT_ID, PRODUCTION_SECRET, Environment.Production));
	}

	static FlowProperties build(String email, String clientId, String secret, Environment environment) {
		// Made anew on each call, so the Test and Production flows never share a Company object.
		var company = new Company();
		company.setName(SUPPORT_COMPANY);
		company.setNamespace(SUPPORT_COMPANY);
		company.setApplication(Application.get(SUPPORT_COMPANY));
		company.setEnvironment(environment);
		// The null argument fills nothing, since these addresses hold no {0}. The client id is
		// passed twice: once as the client and once as the audience.
		return new FlowProperties(
				OAuthProperties.url(TOKEN_URL_PROPERTY, TOKEN_URL, null),
				OAuthProperties.url(AUTH_URL_PROPERTY, AUTH_URL, null),
				clientId,
				secret,
				clientId,
				email,
				company,
				true);
	}
}

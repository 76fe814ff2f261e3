/*
 * Carries one OAuth flow's endpoints, client credentials, audience, expected email and company;
 * isSupport treats emails ending in the support domain as support logins.
 */
package com.welvelor.login.oauth.beans;

import static com.welvelor.login.oauth.oauth2.Constants.SUPPORT_EMAIL_DOMAIN;

import com.welvelor.login.oauth.users.Company;

import java.net.URL;

public record FlowProperties (
		URL tokenURL, 
		URL authURL, 
		String clientId, 
		String secret, 
		String audience, 
		String email, 
		Company company,
		Boolean rememberMe
		) {
	
	public boolean isSupport() {
		return email.endsWith(SUPPORT_EMAIL_DOMAIN);
	};

}

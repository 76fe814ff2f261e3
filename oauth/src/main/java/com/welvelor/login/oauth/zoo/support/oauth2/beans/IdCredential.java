/*
 * Pairs a Google OAuth Credential with the ID token stored beside it. The token and expiry getters
 * read the wrapped credential on each call, so a later change to that credential shows through
 * them.
 */
package com.welvelor.login.oauth.zoo.support.oauth2.beans;

import com.google.api.client.auth.oauth2.Credential;

/**
 * A credential with the ID token that was issued with it.
 */
public class IdCredential {

	final Credential credential;
	final String idToken;

	public IdCredential(Credential credential, String idToken) {
		this.credential = credential;
		this.idToken = idToken;
	}

	public String getIdToken() {
		return idToken;
	}

	public String getAccessToken() {
		return credential.getAccessToken();
	}

	public String getRefreshToken() {
		return credential.getRefreshToken();
	}

	public Long getExpiresInSeconds() {
		return credential.getExpiresInSeconds();
	}
}

/*
 * Client authentication for the Google OAuth client. After the parent adds the id and secret to
 * the token request's form body, it adds an audience field to that same form when one was set.
 */
package com.welvelor.login.oauth.zoo.oauth2;

import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.util.Data;

import java.io.IOException;

/**
 * Client id and secret in the token request's body, with the audience the token is for.
 */
public class AuthenticationParameters extends ClientParametersAuthentication {

	String audience;

	public AuthenticationParameters(String clientId, String secret) {
		super(clientId, secret);
	}

	/**
	 * Returns this so the call chains after the constructor.
	 */
	public AuthenticationParameters setAudience(String audience) {
		this.audience = audience;
		return this;
	}

	@Override
	public void intercept(HttpRequest request) throws IOException {
		super.intercept(request);
		// Edits the form's parameter map in place, so the field goes out with this request.
		if (audience != null)
			Data.mapOf(UrlEncodedContent.getContent(request).getData()).put("audience", audience);
	}
}

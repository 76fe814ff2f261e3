package com.welvelor.login.oauth.zoo.support.oauth2;

import com.welvelor.login.oauth.zoo.support.oauth2.beans.IdCredential;
import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.store.DataStore;

import java.io.IOException;

/**
 * The installed-app flow that also keeps the ID token issued with the credential, in the data
 * store "ID" beside the stored credential.
 */
public class IdCodeInstalledApp extends AuthorizationCodeInstalledApp {

	static final String ID_STORE = "ID";
	static final String ID_TOKEN_KEY = "id_token";
	static final String USER_ID = "user";

	public IdCodeInstalledApp(AuthorizationCodeFlow flow, VerificationCodeReceiver receiver, Browser browser) {
		super(flow, receiver, browser);
	}

	/**
	 * The stored credential when it is usable, refreshed when its access token has expired, else
	 * the browser flow; null when the browser flow was cancelled.
	 */
	public IdCredential authorize() throws IOException {
		var flow = getFlow();
		// Taken from the credential store's factory, so IDs land in the same per-account folder or
		// memory.
		DataStore<String> ids = flow.getCredentialDataStore().getDataStoreFactory().getDataStore(ID_STORE);
		var credential = flow.loadCredential(USER_ID);
		// A credential with no stored ID token is never reused; clearFailedCredential relies on
		// this.
		if (credential != null && ids.containsKey(USER_ID)) {
			var expiresIn = credential.getExpiresInSeconds();
			// Reused when no expiry is known or more than 60 seconds remain: 61 reuses, while 60
			// or a negative value refreshes.
			if (expiresIn == null || expiresIn > 60)
				return new IdCredential(credential, ids.get(USER_ID));
			if (credential.getRefreshToken() != null) {
				try {
					// Only a rejected refresh token falls back to the browser; other IOExceptions
					// propagate.
					return store(new RefreshTokenRequest(flow.getTransport(), flow.getJsonFactory(),
							new GenericUrl(flow.getTokenServerEncodedUrl()), credential.getRefreshToken())
							.setClientAuthentication(flow.getClientAuthentication())
							.execute(), ids, credential.getRefreshToken());
				} catch (TokenResponseException e) {
					// the refresh token is no longer accepted: sign in again
				}
			}
		}
		// The finally stops the receiver on every outcome, even after onCancel has already stopped
		// it.
		try {
			var redirectUri = getReceiver().getRedirectUri();
			onAuthorization(flow.newAuthorizationUrl().setRedirectUri(redirectUri));
			var code = getReceiver().waitForCode();
			// No code, for example after onCancel stopped the receiver, means cancelled.
			if (code == null)
				return null;
			// A first sign-in has no earlier refresh token to keep.
			return store(flow.newTokenRequest(code).setRedirectUri(redirectUri).execute(), ids, null);
		} finally {
			getReceiver().stop();
		}
	}

	protected IdCredential store(TokenResponse response, DataStore<String> ids, String refreshToken) throws IOException {
		// A refresh response may omit the refresh token, so the old one is put back before
		// storing.
		if (response.getRefreshToken() == null)
			response.setRefreshToken(refreshToken);
		Credential credential = getFlow().createAndStoreCredential(response, USER_ID);
		var idToken = (String) response.get(ID_TOKEN_KEY);
		// Without a new ID token, the one stored earlier is returned.
		if (idToken != null)
			ids.set(USER_ID, idToken);
		return new IdCredential(credential, ids.get(USER_ID));
	}
}

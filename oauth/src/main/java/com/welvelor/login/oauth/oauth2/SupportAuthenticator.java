/*
 * Runs an interactive OAuth authorization-code login for one FlowProperties. It builds a Google
 * API client flow whose tokens are stored per email, gets the code through IdCodeInstalledApp with
 * a local redirect receiver and a browser, and wraps the resulting IdCredential in an
 * Authentication. It also checks that the ID token's email is the one requested. Each login runs
 * on RxJava's computation scheduler, and the paired variant logs in to test and then to
 * production. The last successful login is kept in a static field shared with the
 * UserAuthenticator subclass, which overrides storage paths and scopes.
 */
package com.welvelor.login.oauth.oauth2;

import com.welvelor.login.oauth.beans.Authentication;
import com.welvelor.login.oauth.beans.FlowProperties;
import com.welvelor.login.oauth.support.oauth2.beans.OAuthSupportProperties;
import com.welvelor.login.oauth.zoo.oauth2.AuthenticationBrowser;
import com.welvelor.login.oauth.zoo.oauth2.AuthenticationParameters;
import com.welvelor.login.oauth.zoo.support.oauth2.IdCodeInstalledApp;
import com.welvelor.login.oauth.zoo.support.oauth2.beans.IdCredential;
import com.welvelor.login.oauth.zoo.support.oauth2.store.TokenDataStoreFactory;
import com.welvelor.login.utils.DefaultTrustManager;
import com.welvelor.login.utils.FolderUtils;
import com.welvelor.login.utils.Platform;
import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class SupportAuthenticator {
	
	// directory where user credentials are stored
	private static final File DATA_STORE_DIR = 
			new File(FolderUtils.getCandataDirectory(), "/" + ((Platform.isWindows()) ? "auth" : ".auth"));
	
	private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	
	static final JsonFactory JSON_FACTORY = new JacksonFactory();
	  
	/** OpenID Connect constants */
	private static final String OPEN_ID_SCOPE = "openid";
	private static final String EMAIL_SCOPE = "https://www.googleapis.com/auth/userinfo.email";
	private static final String PROFILE_SCOPE = "https://www.googleapis.com/auth/userinfo.profile";
	
	/**
	 * Shared by this class and UserAuthenticator, and written only after a login passes
	 * confirmEmail.
	 */
	protected static Authentication currentAuthentication;
	
	static {
		// Runs once at class load, before any flow issues HTTP requests.
		DefaultTrustManager.configure();
	}
	
	private static final String SUCCESS_PAGE_TEXT = "Received verification code";
	public static final String AUTHENTICATION_KEY = "CG-AUTHENTICATION";
	
	public static Authentication getAuthentication() {
		return currentAuthentication;
	}
	
	/**
	 * Production starts only after the test login emits. If the test login completes empty because
	 * no credential came back, the later steps are skipped and the pair completes empty; an error
	 * in either login ends the chain.
	 */
	public static Maybe<Authentication.SupportAuthentications> authenticate(OAuthSupportProperties.Flows flows) {
		var rv = new Authentication.SupportAuthentications();
		
		return authenticate(flows.testProperties())
				.map(rv::setTest)
				.flatMap(test -> authenticate(flows.productionProperties()))
				.map(rv::setProduction);
	}	

	/**
	 * fromCallable turns a null result from doAuthenticate into empty completion, and the blocking
	 * browser wait runs on a computation thread.
	 */
	public static Maybe<Authentication> authenticate(FlowProperties props) {
		
		return Maybe.<Authentication>fromCallable(() -> {
			return new SupportAuthenticator().doAuthenticate(props);
		}).subscribeOn(Schedulers.computation());
	}
	
	/**
	 * Tokens are stored under base/candata/email, or under base/candata-test/email when the
	 * audience is the test client id, so emails and realms keep separate stores.
	 */
	protected File getDataStore(File baseDir, FlowProperties props) {
		var isTest = props.audience().equals("TEST_CLIENT_ID.apps.googleusercontent.com");
		var newBaseDir = new File(baseDir, "candata" + (isTest?Constants.TEST_REALM:Constants.EMPTY));
		return new File(newBaseDir, props.email());				
	}	
	
	protected Authentication doAuthenticate(FlowProperties props) throws IOException {
		
		// Uses the same test check as getDataStore; here it picks the smaller scope list.
		var isTest = props.audience().equals("TEST_CLIENT_ID.apps.googleusercontent.com");
		// set up authorization code flow
		var flow = new AuthorizationCodeFlow.Builder(
				BearerToken.authorizationHeaderAccessMethod(),
				HTTP_TRANSPORT,
				JSON_FACTORY,
				new GenericUrl(props.tokenURL().toString()),
				new AuthenticationParameters(props.clientId(), props.secret()).setAudience(props.audience()),
				props.clientId(),
				props.authURL().toString())
				.setScopes(getScopes(isTest))
				.setDataStoreFactory(new TokenDataStoreFactory(props, getDataStore(DATA_STORE_DIR, props))).build();

		// Receives the browser redirect carrying the code; the cancel callback below stops this
		// receiver to end the wait.
		var receiver = new LocalServerReceiver();
		
		var broker = new IdCodeInstalledApp(flow, receiver, new AuthenticationBrowser(() -> {onCancel(receiver);}, SUCCESS_PAGE_TEXT));

		IdCredential credential = broker.authorize();
		// With no credential the login ends with no Authentication, which becomes an empty Maybe.
		if (credential == null) {
			return null;
		}
		var rv = new Authentication(credential);
		rv.setCompany(props.company());
		
		// Throws before currentAuthentication is assigned, so a login with a mismatched email
		// never becomes current.
		confirmEmail(props, rv);
				
		// The RX id is taken from a system property and is null when that property is unset.
		rv.setRXId(System.getProperty(Constants.RX_ID_PROPERTY));
		
		return currentAuthentication = rv;	
	}
						
	/**
	 * Compares the requested email with the ID token's email claim. On a mismatch it clears the
	 * stored credential, so the next attempt starts a fresh login, and then throws.
	 */
	protected void confirmEmail(FlowProperties props, Authentication auth) {
		var payload = auth.getIdTokenPayload();
		var authenticatedAs = payload.optString("email");
		if (!props.email().equals(authenticatedAs)) {
			clearFailedCredential(props);
			throw new RuntimeException ("Authenticated email address is different from original.");
		}
	}
		
	/**
	 * After TokenDataStoreFactory.forget, it deletes the store directory. File.delete removes only
	 * empty directories, so if that fails the ID file inside is deleted instead.
	 */
	protected void clearFailedCredential(FlowProperties props) {
		var directory = getDataStore(DATA_STORE_DIR, props);
		TokenDataStoreFactory.forget(directory);
		if (directory.exists()) {
			if (!directory.delete()) {
				var file = new File(directory, "ID");
				if (file.exists()) {
					file.delete();
				}				
			}
		}
	}

	/**
	 * Test flows leave out the profile scope.
	 */
	protected List<String> getScopes(boolean isTest) {
		
		if (isTest) {
			return Arrays.asList(OPEN_ID_SCOPE, EMAIL_SCOPE);
		}
		return Arrays.asList(OPEN_ID_SCOPE, EMAIL_SCOPE, PROFILE_SCOPE);		
	}
	
	/**
	 * An IOException from stopping is ignored, so cancelling never throws to the browser callback.
	 */
	protected void onCancel(LocalServerReceiver receiver) {
		try {
			receiver.stop();
		} catch (IOException e) {
		}				
	}
}

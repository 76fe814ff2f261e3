/*
 * Runs the same browser login as SupportAuthenticator but with user scopes and realm-based token
 * storage. It then trades the provider access token, through two TokenExchange calls, for an IAM
 * proxy token set on the same Authentication. doAuthenticate already stores the login as current,
 * and convert stores it again once the proxy token and company are set.
 */
package com.welvelor.login.oauth.oauth2;

import com.welvelor.login.oauth.beans.Authentication;
import com.welvelor.login.oauth.beans.FlowProperties;
import com.welvelor.login.oauth.oauth2.beans.OAuthProperties;
import com.welvelor.login.oauth.users.Company;
import com.welvelor.login.oauth.zoo.support.oauth2.google.TokenExchange;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class UserAuthenticator extends SupportAuthenticator {
	
	private static final String OPEN_ID_SCOPE = "openid";
	private static final String EMAIL_SCOPE = "email";
	private static final String PROFILE_SCOPE = "profile";
	private static final String OFFLINE_ACCESS_SCOPE = "offline_access";
	
	private static final String ACCESS_TOKEN_KEY = "access_token";
	private static final String TOKEN_KEY = "token";

	/**
	 * This static method hides the superclass one rather than overriding it. An empty login skips
	 * convert.
	 */
	public static Maybe<Authentication> authenticate(FlowProperties props) {
		return Maybe.<Authentication>fromCallable(() -> {
			return new UserAuthenticator().doAuthenticate(props);
		}).subscribeOn(Schedulers.computation())
		.flatMap(auth -> convert(auth, props.company()));
	}	
	
	/**
	 * Stores tokens under base/<company realm>/<email>, so props.company() must be non-null.
	 */
	@Override
	protected File getDataStore(File baseDir, FlowProperties props) {
		var newBaseDir = new File(baseDir, props.company().getRealm());
		return new File(newBaseDir, props.email());				
	}	

	/**
	 * Ignores isTest; every user flow also asks for offline_access, the OpenID Connect scope for a
	 * refresh token.
	 */
	@Override
	protected List<String> getScopes(boolean isTest) {
		return Arrays.asList(OPEN_ID_SCOPE, EMAIL_SCOPE, PROFILE_SCOPE, OFFLINE_ACCESS_SCOPE);		
	}

	/**
	 * Exchanges the access token for a temporary token (the STS response's access_token), then,
	 * with the service account and proxy audience, for the final "token". setIAMProxyToken returns
	 * the same object, so the original Authentication flows on. Any failed exchange errors the
	 * Maybe.
	 */
	protected static Maybe<Authentication> convert(Authentication auth, Company company) {
		return TokenExchange.exchangeForTemp(OAuthProperties.getAudience(company), auth.getAccessToken())
			.map(stsResponse -> stsResponse.getString(ACCESS_TOKEN_KEY))
			.flatMap(tempAccessToken -> TokenExchange.exchangeForAccess(OAuthProperties.getServiceAccount(company), OAuthProperties.getIAMProxyAudience(company), tempAccessToken))
			.map(result -> auth.setIAMProxyToken(result.getString(TOKEN_KEY)))
			.doOnSuccess(a -> a.setCompany(company))
			.doOnSuccess(a -> currentAuthentication = a);
	}
}

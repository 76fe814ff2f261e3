/*
 * Registers one instance as an OSGi Function service with the property name=TokenRefreshService.
 * Each apply call reads the current authentication from SupportAuthenticator and runs its sign-in
 * again. Support accounts go through the support flow that matches their company's environment,
 * and other accounts through the user flow for their company, with rememberMe false. The old
 * company is set on the new authentication before its IAM proxy token is read.
 */
package com.welvelor.login.oauth;

import com.welvelor.login.oauth.beans.Authentication;
import com.welvelor.login.oauth.beans.Environment;
import com.welvelor.login.oauth.oauth2.SupportAuthenticator;
import com.welvelor.login.oauth.oauth2.UserAuthenticator;
import com.welvelor.login.oauth.oauth2.beans.OAuthProperties;
import com.welvelor.login.oauth.support.oauth2.beans.OAuthSupportProperties;

import io.reactivex.rxjava3.core.Maybe;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.function.Function;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Gives the application a fresh IAM proxy token for the account signed in, through its stored
 * credential.
 */
@SuppressWarnings("rawtypes")
public class TokenRefreshServiceImpl implements Function<Object, String> {

	public static ServiceRegistration<Function> register(BundleContext ctx) {
		Dictionary<String, String> properties = new Hashtable<>();
		properties.put("name", "TokenRefreshService");
		return ctx.registerService(Function.class, new TokenRefreshServiceImpl(), properties);
	}

	@Override
	public String apply(Object ignored) {
		var current = SupportAuthenticator.getAuthentication();
		var company = current.getCompany();
		Maybe<Authentication> signIn;
		if (current.isSupport()) {
			var flows = OAuthSupportProperties.build(current.getEmail());
			signIn = SupportAuthenticator.authenticate((company.getEnvironment() == Environment.Test) ? flows.testProperties() : flows.productionProperties());
		} else
			signIn = UserAuthenticator.authenticate(OAuthProperties.build(current.getEmail(), company, false));
		// blockingGet holds the calling thread until the sign-in ends. An empty sign-in, such as a
		// cancelled window, makes it return null, and an error is rethrown from here.
		return signIn
				.doOnSuccess(a -> a.setCompany(company))
				.map(Authentication::getIAMProxyToken)
				.blockingGet();
	}
}

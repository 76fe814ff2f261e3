/*
 * Holds one company's sign-in settings in plain mutable fields. getRealm derives the realm that
 * OAuthProperties puts into the endpoint and audience addresses.
 */
package com.welvelor.login.oauth.users;

import com.welvelor.login.oauth.beans.Environment;
import com.welvelor.login.oauth.oauth2.Constants;

public class Company {

	String name;
	/**
	 * Kept apart from name: the proxy service account is built from it, and a Test company may use
	 * a namespace such as north-devel.
	 */
	String namespace;
	Application application;
	String clientSecret;
	Environment environment;

	/**
	 * The sign-in realm: the name, with the test suffix for the Test environment.
	 */
	public String getRealm() {
		// Only Test adds Constants.TEST_REALM. Production and a null environment both give the
		// bare name.
		return name + ((environment == Environment.Test) ? Constants.TEST_REALM : Constants.EMPTY);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

}

/*
 * Holds the tokens from one OAuth login, plus the company, RX id and impersonated email attached
 * afterwards. The ID token's claims are decoded lazily, on first use, to answer the email,
 * namespace and support checks. SupportAuthentications pairs a test login with a production login,
 * copies its setters to both and picks one by the test login's company environment. For a support
 * login, a company must be set before getNamespace is called.
 */
package com.welvelor.login.oauth.beans;

import com.welvelor.login.oauth.oauth2.Constants;
import com.welvelor.login.oauth.users.Company;
import com.welvelor.login.oauth.zoo.support.oauth2.beans.IdCredential;

import java.util.Base64;

import org.json.JSONObject;

public class Authentication {
	
	/**
	 * Pairs a test login with a production login. The copying setters and getAuthentication
	 * dereference both fields, so both must be set first; SupportAuthenticator.authenticate fills
	 * test, then production.
	 */
	public static class SupportAuthentications {
		Authentication testAuth;
		Authentication productionAuth;
		
		public Authentication getTest() {
			return testAuth;
		}
		
		public SupportAuthentications setTest(Authentication auth) {
			testAuth = auth;
			return this;
		}
		
		/**
		 * Only the test login's company is consulted: if its environment is Test the test login
		 * wins, otherwise the production one does. So setCompany must have run first.
		 */
		public Authentication getAuthentication() {
			 return (testAuth.getCompany().getEnvironment() == Environment.Test)?testAuth:productionAuth;
		}

		public Authentication getProduction() {
			return productionAuth;
		}
		
		public SupportAuthentications setProduction(Authentication auth) {
			productionAuth = auth;
			return this;
		}
		
		public void setCompany(Company company) {
			testAuth.setCompany(company);
			productionAuth.setCompany(company);
		}
		
		public void setRXId (String id) {
			testAuth.setRXId(id);
			productionAuth.setRXId(id);
		}
		
		public void setImpersonatedEmail(String email) {
			testAuth.setImpersonatedEmail(email);
			productionAuth.setImpersonatedEmail(email);
		}
		
		public boolean isValid() {
			return isValid(testAuth) && isValid(productionAuth);
		}
		
		/**
		 * A login counts only when its access token is longer than 20 characters, so a
		 * 20-character token fails here although isAuthenticated (more than 10) accepts it.
		 */
		protected boolean isValid(Authentication auth) {
			return (auth != null) && (auth.getAccessToken() != null) && (auth.getAccessToken().length() > 20);
		}
		
		@Override
		public String toString() {
			return "Test Auth\n" + ((testAuth == null)?"<null>":testAuth) + "\n\nProduction Auth\n"+((productionAuth == null)?"<null>":productionAuth);
		}
		
	}
	
	String idToken;
	String accessToken;
	String refreshToken;
	String iamProxyToken;
	
	String rxId;
	
	String impersonatedEmail;
	
	Long expiresInSeconds;
	Company company;
		
	JSONObject payload;
	
	public Authentication(IdCredential cred) {
		this (cred.getIdToken(), cred.getAccessToken(), cred.getRefreshToken(), cred.getExpiresInSeconds());
	}
	
	public Authentication(String id, String access, String refresh, Long expires) {
		idToken = id;
		accessToken = access;
		refreshToken = refresh;
		expiresInSeconds = expires;
	}
	
	/**
	 * Support status comes from the ID token's email claim, so the first call decodes and caches
	 * the payload.
	 */
	public boolean isSupport() {
		return getEmail().endsWith(Constants.SUPPORT_EMAIL_DOMAIN);
	}
	
	public boolean isAuthenticated() {
		return (accessToken != null) && (accessToken.length() > 10);
	}
	
	public Long getExpiresInSeconds() {
		return expiresInSeconds;
	}

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getIdToken() {
		return idToken;
	}

	/**
	 * A support login uses its ID token as the proxy token; any other login returns what
	 * setIAMProxyToken stored, which is null until then.
	 */
	public String getIAMProxyToken() {
		return (isSupport())?idToken:iamProxyToken;
	}
	
	public Authentication setIAMProxyToken(String token) {
		iamProxyToken = token;
		return this;
	}

	public String getRXId() {
		return rxId;
	}

	public Authentication setRXId(String rxId) {
		this.rxId = rxId;
		return this;		
	}

	public String getImpersonatedEmail() {
		return impersonatedEmail;
	}

	public Authentication setImpersonatedEmail(String impersonatedEmail) {
		this.impersonatedEmail = impersonatedEmail;
		return this;
	}
	
	/**
	 * A support login takes its namespace from the attached company and throws without one; other
	 * logins read the cg_namespace claim, which optString replaces with a default when absent.
	 */
	public String getNamespace() {
		if (isSupport()) {
			if (company == null) throw new RuntimeException("missing company");
			return company.getNamespace();
		}
		return getIdTokenPayload().optString("cg_namespace");
	}
	
	public String getEmail() {
		return getIdTokenPayload().optString("email");
	}
	
	/**
	 * Splits the JWT at its dots and base64url-decodes segment 1, the claims, into JSON, caching
	 * it for later calls. An ID token with no dot throws on the segment access.
	 */
	public JSONObject getIdTokenPayload() {
		if (payload != null) return payload;
		var decodedParts = idToken.split("\\.");
		var decoder = Base64.getUrlDecoder();
		// the header is decoded but not used
		new String(decoder.decode(decodedParts[0]));
		var decodedPayload = new String(decoder.decode(decodedParts[1]));
		payload = new JSONObject(decodedPayload);
		return payload;
	}
	
	/**
	 * The payload shows as null until getIdTokenPayload has run once.
	 */
	@Override
	public String toString()
	{
		return 
				"Authentication\n" + 
				"\texpiresInSeconds: " + expiresInSeconds + "\n" +
				"\taccessToken: " + accessToken + "\n" +
				"\trefreshToken: " + refreshToken + "\n" +
				"\tidToken: " + idToken + "\n" +
				"\tiamProxyToken: " + iamProxyToken + "\n" +		
				"\tpayload: " + payload +				
				"";
	}
}

/*
 * exchangeForTemp posts a token-exchange form to the security token service, trading the given
 * access token for one scoped to cloud-platform under the given audience. exchangeForAccess sends
 * a token as the bearer to the IAM credentials service, asking for an ID token of the named
 * service account for an audience. Each returns the parsed JSON answer as a Maybe built through
 * HttpUtils, and either address can be replaced by a system property.
 */
package com.welvelor.login.oauth.zoo.support.oauth2.google;

import com.welvelor.login.utils.HttpUtils;

import io.reactivex.rxjava3.core.Maybe;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.json.JSONObject;

/**
 * Trades the sign-in's access token at the security token service for a temporary access token,
 * then that for an ID token of the company's service account.
 */
public class TokenExchange {

	public static final String STS_URL_PROPERTY = "candata.sts.url";
	public static final String IAM_URL_PROPERTY = "candata.iam.url";

	static final String STS_URL = "https://sts.googleapis.com/v1/token";
	static final String IAM_URL = "https://iamcredentials.googleapis.com/v1/projects/-/serviceAccounts/{0}:generateIdToken";

	static final String TOKEN_EXCHANGE_GRANT = "urn:ietf:params:oauth:grant-type:token-exchange";
	static final String ACCESS_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:access_token";
	static final String CLOUD_SCOPE = "https://www.googleapis.com/auth/cloud-platform";

	public static Maybe<JSONObject> exchangeForTemp(String audience, String token) {
		// Every value is encoded because audiences such as //iam.googleapis.com/... and the token
		// grant types hold / and :. Both token types are access tokens.
		var form = "grant_type=" + encode(TOKEN_EXCHANGE_GRANT)
				+ "&audience=" + encode(audience)
				+ "&scope=" + encode(CLOUD_SCOPE)
				+ "&requested_token_type=" + encode(ACCESS_TOKEN_TYPE)
				+ "&subject_token_type=" + encode(ACCESS_TOKEN_TYPE)
				+ "&subject_token=" + encode(token);
		return HttpUtils.buildPost(URI.create(System.getProperty(STS_URL_PROPERTY, STS_URL)), HttpUtils.ContentType.FORM,
						HttpRequest.BodyPublishers.ofString(form))
				.map(HttpRequest.Builder::build)
				.flatMapMaybe(HttpUtils::doRequest)
				.map(JSONObject::new);
	}

	public static Maybe<JSONObject> exchangeForAccess(String serviceAccount, String audience, String token) {
		// includeEmail asks the service to put the service account's email into the ID token.
		var body = new JSONObject().put("audience", audience).put("includeEmail", true);
		// The service account fills {0}, giving
		// .../serviceAccounts/north-proxy@candata-iam.iam.gserviceaccount.com:generateIdToken. The
		// - in projects/- lets the service find the project from the account.
		var uri = URI.create(MessageFormat.format(System.getProperty(IAM_URL_PROPERTY, IAM_URL), serviceAccount));
		return HttpUtils.buildPost(uri, HttpUtils.ContentType.JSON, HttpRequest.BodyPublishers.ofString(body.toString()), token)
				.map(HttpRequest.Builder::build)
				.flatMapMaybe(HttpUtils::doRequest)
				.map(JSONObject::new);
	}

	static String encode(String value) {
		// UTF-8 form encoding, so urn:ietf becomes urn%3Aietf and / becomes %2F.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}

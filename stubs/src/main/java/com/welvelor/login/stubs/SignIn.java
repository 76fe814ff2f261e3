package com.welvelor.login.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the sign-in service (OAuth 2 authorization code, per company realm and for
 * support staff) and for the token exchange (security token service, then the IAM ID token).
 */
class SignIn {

	final StandIns standIns;
	final Tokens tokens;

	SignIn(StandIns standIns) {
		this.standIns = standIns;
		this.tokens = standIns.tokens;
	}

	/** /realms/{realm}/auth and /realms/{realm}/token */
	void realm(HttpExchange exchange) throws IOException {
		var parts = exchange.getRequestURI().getPath().split("/");
		var company = standIns.data.getJSONObject("companies").optJSONObject(parts[2]);
		if (company == null) {
			StandIns.json(exchange, 404, new JSONObject().put("error", "unknown realm " + parts[2]));
			return;
		}
		if ("auth".equals(parts[3]))
			authorize(exchange, parts[2], company.getString("namespace"));
		else
			token(exchange, standIns.data.getString("realmClientId"), company.getString("secret"));
	}

	/** /support/auth and /support/token */
	void support(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().endsWith("/auth"))
			authorize(exchange, null, null);
		else
			token(exchange, null, null);
	}

	/**
	 * Asks for the email (or takes stub.account), then redirects to the client with a code.
	 */
	void authorize(HttpExchange exchange, String realm, String namespace) throws IOException {
		var query = StandIns.form(exchange.getRequestURI().getRawQuery());
		var email = query.getOrDefault("email", System.getProperty("stub.account"));
		if (email == null || email.isBlank()) {
			var page = new StringBuilder("<html><body><h3>Sign in" + (realm == null ? "" : " to " + realm)
					+ "</h3><form method='get'>Email <input name='email' autofocus>");
			for (var entry : query.entrySet())
				page.append("<input type='hidden' name='" + entry.getKey() + "' value='" + entry.getValue().replace("'", "&#39;") + "'>");
			page.append("<button type='submit'>Sign in</button></form></body></html>");
			StandIns.send(exchange, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		var claims = new JSONObject().put("email", email).put("aud", query.get("client_id"));
		if (namespace != null)
			claims.put("cg_namespace", namespace);
		var code = tokens.issue("code", claims, 300);
		var location = query.get("redirect_uri") + "?code=" + code
				+ "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	/**
	 * The authorization_code and refresh_token grants, for a client whose id and secret match; a
	 * support client (clientId null) is looked up in the data.
	 */
	void token(HttpExchange exchange, String clientId, String secret) throws IOException {
		var form = StandIns.form(StandIns.body(exchange));
		var expectedSecret = (clientId != null) ? secret
				: standIns.data.getJSONObject("supportClients").optString(form.get("client_id"), null);
		if (expectedSecret == null || (clientId != null && !clientId.equals(form.get("client_id")))
				|| !expectedSecret.equals(form.get("client_secret"))) {
			StandIns.json(exchange, 401, new JSONObject().put("error", "invalid_client"));
			return;
		}
		var byCode = "authorization_code".equals(form.get("grant_type"));
		var claims = byCode ? tokens.verify("code", form.get("code")) : tokens.verify("refresh", form.get("refresh_token"));
		if (claims == null || !claims.optString("aud").equals(form.get("client_id"))) {
			StandIns.json(exchange, 400, new JSONObject().put("error", "invalid_grant"));
			return;
		}
		var expiresIn = Long.getLong("stub.expires", 3600);
		var answer = new JSONObject()
				.put("access_token", tokens.issue("access", claims, expiresIn))
				.put("token_type", "Bearer")
				.put("expires_in", expiresIn)
				.put("id_token", tokens.issue("id", claims.put("iss", standIns.base()), 3600));
		if (byCode)
			answer.put("refresh_token", tokens.issue("refresh", claims, 30 * 24 * 3600));
		StandIns.json(exchange, 200, answer);
	}

	/**
	 * The token-exchange grant: an access token this stand-in issued for a temporary one.
	 */
	void exchange(HttpExchange exchange) throws IOException {
		var form = StandIns.form(StandIns.body(exchange));
		var claims = tokens.verify("access", form.get("subject_token"));
		if (claims == null || !"urn:ietf:params:oauth:grant-type:token-exchange".equals(form.get("grant_type"))) {
			StandIns.json(exchange, 400, new JSONObject().put("error", "invalid_grant"));
			return;
		}
		StandIns.json(exchange, 200, new JSONObject()
				.put("access_token", tokens.issue("exchanged", claims, 3600))
				.put("issued_token_type", "urn:ietf:params:oauth:token-type:access_token")
				.put("token_type", "Bearer")
				.put("expires_in", 3600));
	}

	/**
	 * /iam/{serviceAccount}:generateIdToken, for a bearer that the exchange issued.
	 */
	void generateIdToken(HttpExchange exchange) throws IOException {
		var bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
		var claims = tokens.verify("exchanged", bearer);
		if (claims == null) {
			StandIns.json(exchange, 401, new JSONObject().put("error", "unauthenticated"));
			return;
		}
		var request = new JSONObject(StandIns.body(exchange));
		var path = exchange.getRequestURI().getPath();
		var serviceAccount = path.substring("/iam/".length(), path.lastIndexOf(':'));
		StandIns.json(exchange, 200, new JSONObject().put("token", tokens.issue("proxy", new JSONObject()
				.put("email", serviceAccount).put("aud", request.optString("audience")).put("sub", claims.getString("email")), 3600)));
	}
}

package com.welvelor.login.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in's tokens: JWTs signed with the key of its data file, so that a token stays good across
 * restarts of the stand-ins, each marked with its use (code, access, refresh, id, exchanged).
 */
class Tokens {

	static final String HEADER = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");

	final SecretKeySpec key;

	Tokens(String key) {
		this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
	}

	String issue(String use, JSONObject claims, long lifetimeSeconds) {
		var payload = new JSONObject(claims.toMap()).put("use", use)
				.put("iat", System.currentTimeMillis() / 1000)
				.put("exp", System.currentTimeMillis() / 1000 + lifetimeSeconds)
				.put("jti", java.util.UUID.randomUUID().toString());
		var unsigned = HEADER + "." + encode(payload.toString());
		return unsigned + "." + sign(unsigned);
	}

	/**
	 * The claims of a token this stand-in issued for that use and that has not expired, else null.
	 */
	JSONObject verify(String use, String token) {
		var parts = String.valueOf(token).split("\\.");
		if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(), parts[2].getBytes()))
			return null;
		var claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
		return (use.equals(claims.optString("use")) && claims.getLong("exp") > System.currentTimeMillis() / 1000) ? claims : null;
	}

	String sign(String unsigned) {
		try {
			var mac = Mac.getInstance("HmacSHA256");
			mac.init(key);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String encode(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}

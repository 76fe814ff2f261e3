package com.welvelor.login.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the user-validation service: the companies of an email, encrypted with the key the
 * request brings (AES-GCM, the 12-byte IV first).
 */
class UserInfo {

	final StandIns standIns;

	UserInfo(StandIns standIns) {
		this.standIns = standIns;
	}

	void handle(HttpExchange exchange) throws IOException {
		var request = new JSONObject(StandIns.body(exchange));
		var companies = new JSONArray();
		var names = standIns.data.getJSONObject("users").optJSONArray(request.optString("email"));
		for (int i = 0; names != null && i < names.length(); i++) {
			var company = standIns.data.getJSONObject("companies").getJSONObject(names.getString(i));
			companies.put(new JSONObject(company.toMap()).put("company", names.getString(i)));
		}
		try {
			var iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			var cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(request.getString("shared")), "AES"),
					new GCMParameterSpec(128, iv));
			var encrypted = cipher.doFinal(companies.toString().getBytes(StandardCharsets.UTF_8));
			StandIns.send(exchange, 200, "application/octet-stream",
					ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (Exception e) {
			StandIns.json(exchange, 400, new JSONObject().put("error", e.toString()));
		}
	}
}

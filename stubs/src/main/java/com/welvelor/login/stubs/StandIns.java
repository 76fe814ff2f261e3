package com.welvelor.login.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stand-in for the outside services of the launcher (user validation, sign-in, token exchange,
 * provisioning), all on one loopback port. Its accounts and companies are in stubs-data.json.
 * Usage: StandIns PORT FOLDER, FOLDER holding the files that provisioning serves. With the system
 * property stub.account set, the sign-in pages sign that account in without asking.
 */
public class StandIns {

	final HttpServer server;
	final JSONObject data;
	final Tokens tokens;

	public StandIns(int port, File folder) throws IOException {
		try (InputStream in = StandIns.class.getResourceAsStream("/stubs-data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		tokens = new Tokens(data.getString("signingKey"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		var signIn = new SignIn(this);
		server.createContext("/realms/", signIn::realm);
		server.createContext("/support/", signIn::support);
		server.createContext("/sts/token", signIn::exchange);
		server.createContext("/iam/", signIn::generateIdToken);
		server.createContext("/login/userInfo", new UserInfo(this)::handle);
		server.createContext("/rx/", new Provisioning(this, folder)::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		var standIns = new StandIns(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("stand-ins listening on " + standIns.base());
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * The launcher's settings that point it at these stand-ins.
	 */
	public Map<String, String> settings() {
		var settings = new HashMap<String, String>();
		settings.put("candata.validation.url", base() + "/login/userInfo");
		settings.put("candata.provision.url", base() + "/rx/{1}provision");
		settings.put("candata.auth.url", base() + "/realms/{0}/auth");
		settings.put("candata.token.url", base() + "/realms/{0}/token");
		settings.put("candata.support.auth.url", base() + "/support/auth");
		settings.put("candata.support.token.url", base() + "/support/token");
		settings.put("candata.sts.url", base() + "/sts/token");
		settings.put("candata.iam.url", base() + "/iam/{0}:generateIdToken");
		return settings;
	}

	public void stop() {
		server.stop(0);
	}

	boolean isKnown(String email) {
		return email != null && data.getJSONObject("users").has(email);
	}

	static Map<String, String> form(String encoded) {
		var values = new HashMap<String, String>();
		if (encoded == null)
			return values;
		for (var pair : encoded.split("&")) {
			var parts = pair.split("=", 2);
			values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
					parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		return values;
	}

	static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
		send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}
}

package com.welvelor.login.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.jar.JarFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the provisioning server: serves the files of its folder (bundles the client lacks,
 * and every .gz file) and lists in toRemove the client's bundles the folder no longer holds.
 */
class Provisioning {

	final StandIns standIns;
	final File folder;

	Provisioning(StandIns standIns, File folder) {
		this.standIns = standIns;
		this.folder = folder;
	}

	void handle(HttpExchange exchange) throws IOException {
		var claims = standIns.tokens.verify("id", exchange.getRequestHeaders().getFirst("X-CG-ID"));
		var email = (claims == null) ? null : claims.optString("email");
		if (!standIns.isKnown(email) || standIns.data.getJSONArray("notProvisioned").toList().contains(email)) {
			StandIns.send(exchange, 401, "text/plain", "unknown user".getBytes(StandardCharsets.UTF_8));
			return;
		}
		var request = new JSONObject(StandIns.body(exchange));
		var installed = new HashMap<String, String>();
		request.getJSONArray("bundles").forEach(o -> installed.put(((JSONObject) o).getString("name"), ((JSONObject) o).optString("version")));

		var served = new HashMap<String, String>();
		var bundles = new JSONArray();
		var files = new ArrayList<File>();
		var listed = folder.listFiles();
		Arrays.sort(listed);
		for (var file : listed) {
			String name = null, version = "";
			if (file.getName().endsWith(".jar")) {
				try (var jar = new JarFile(file)) {
					var attributes = jar.getManifest().getMainAttributes();
					name = attributes.getValue("Bundle-SymbolicName").split(";")[0].trim();
					version = attributes.getValue("Bundle-Version");
				}
				served.put(name, version);
			}
			if ((name != null && !version.equals(installed.get(name))) || file.getName().endsWith(".gz")) {
				files.add(file);
				bundles.put(new JSONObject().put("sequence", files.size()).put("name", file.getName())
						.put("size", file.length()).put("version", version));
			}
		}
		var toRemove = new JSONArray();
		installed.keySet().stream().filter(n -> !served.containsKey(n)).forEach(n -> toRemove.put(new JSONObject().put("name", n)));

		var clientData = new JSONObject().put("email", email)
				.put("company", exchange.getRequestHeaders().getFirst("X-CG-Company"))
				.put("namespace", exchange.getRequestHeaders().getFirst("X-CG-Namespace"))
				.toString().getBytes(StandardCharsets.UTF_8);
		var info = new JSONObject()
				.put("properties", new JSONObject().put("instanceId", UUID.randomUUID().toString()))
				.put("bundles", bundles)
				.put("toRemove", toRemove)
				.put("clientData", new JSONArray().put("user"))
				.toString().getBytes(StandardCharsets.UTF_8);

		exchange.sendResponseHeaders(200, 0);
		try (var out = new DataOutputStream(exchange.getResponseBody())) {
			out.writeInt(info.length);
			out.write(info);
			for (var file : files)
				out.write(Files.readAllBytes(file.toPath()));
			out.writeInt(clientData.length);
			out.write(clientData);
			out.writeInt(0);
		}
	}
}

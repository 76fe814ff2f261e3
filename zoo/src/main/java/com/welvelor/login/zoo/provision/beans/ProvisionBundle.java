/*
 * Copies four fields of one JSON object into values returned by the getters, once, at
 * construction.
 */
package com.welvelor.login.zoo.provision.beans;

import org.json.JSONObject;

public class ProvisionBundle {
	public ProvisionBundle(JSONObject bundle) {
		// optInt and optString never throw: an absent or unconvertible key yields 0 or an empty
		// string.
		this.sequence = bundle.optInt("sequence");
		this.name = bundle.optString("name");
		this.size = bundle.optInt("size");
		this.version = bundle.optString("version");
	}

	public Integer getSequence() {
		return sequence;
	}

	public String getName() {
		return name;
	}

	public Integer getSize() {
		return size;
	}

	public String getVersion() {
		return version;
	}

	Integer sequence;
	String name;
	Integer size;
	String version;
}

package com.welvelor.login.zoo.users;

import com.welvelor.login.oauth.users.User;

import org.json.JSONObject;

public class UserParser {

	/**
	 * @param data {@code { email: <email>, companies: [ <company>, ... ] } }, as {@link UserValidation} wraps it.
	 */
	public static User parse(JSONObject data) {
		// Throws if email or the companies array is missing; blocks until every company is built.
		return new User(data.getString("email"), Companies.build(data).toList().blockingGet());
	}
}

/*
 * Pairs an email with its companies, and the getters return the components unchanged.
 */
package com.welvelor.login.oauth.users;

import java.util.List;

public record User(String email, List<Company> companies) {

	public String getEmail() {
		return email;
	}

	public List<Company> getCompanies() {
		return companies;
	}
}

package com.welvelor.login.zoo.users;

import static org.junit.jupiter.api.Assertions.*;

import com.welvelor.login.oauth.beans.Environment;
import com.welvelor.login.zoo.Fixtures;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserValidationTest {

	@BeforeAll
	static void start() {
		Fixtures.start();
	}

	@Test
	void knownEmailGivesItsCompanies() {
		// blockingGet waits for the lookup to finish.
		var user = UserValidation.isValid("ann@acme.example").blockingGet();
		assertEquals("ann@acme.example", user.getEmail());
		var companies = user.getCompanies();
		assertEquals(2, companies.size());
		// Both companies share the name acme; only realm and environment tell them apart, with
		// index 0 the production one.
		assertEquals("acme", companies.get(1).getName());
		assertEquals(Environment.Test, companies.get(1).getEnvironment());
		assertEquals(Environment.Production, companies.get(0).getEnvironment());
		assertEquals("acme-test", companies.get(1).getRealm());
		assertEquals("acme-devel", companies.get(1).getNamespace());
		assertEquals("acme-test-secret", companies.get(1).getClientSecret());
		assertEquals("candata", companies.get(0).getApplication().name());
	}

	@Test
	void unknownEmailIsEmpty() {
		assertNull(UserValidation.isValid("nobody@nowhere.example").blockingGet());
	}

	@Test
	void replyNotEncryptedWithTheKeyIsAnError() throws Exception {
		var plain = "[{\"company\":\"acme\"}]".getBytes(StandardCharsets.UTF_8);
		// Any exception suffices; the plain JSON must not be accepted.
		assertThrows(Exception.class, () -> UserValidation.decrypt(plain, new Key()));
	}
}

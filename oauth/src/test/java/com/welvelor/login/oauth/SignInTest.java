/*
 * Runs the sign-in flows end to end against the StandIns servers, with SWT's default display
 * driven on the test thread so the sign-in window can show and be closed. The stub.account
 * property sets the account the sign-in page answers for, and stub.expires sets the access-token
 * lifetime. Both are cleared after each test. The tests cover the user flow and its token refresh,
 * cancelling, stored and refreshed credentials, a mismatched account, and the support flows.
 */
package com.welvelor.login.oauth;

import static org.junit.jupiter.api.Assertions.*;

import com.welvelor.login.oauth.beans.Authentication;
import com.welvelor.login.oauth.beans.Environment;
import com.welvelor.login.oauth.oauth2.SupportAuthenticator;
import com.welvelor.login.oauth.oauth2.UserAuthenticator;
import com.welvelor.login.oauth.oauth2.beans.OAuthProperties;
import com.welvelor.login.oauth.support.oauth2.beans.OAuthSupportProperties;
import com.welvelor.login.oauth.users.Company;
import com.welvelor.login.stubs.StandIns;

import io.reactivex.rxjava3.core.Maybe;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-in through the stand-ins, in the embedded browser window on the default display.
 */
public class SignInTest {

	static StandIns standIns;

	@BeforeAll
	static void start() throws Exception {
		standIns = new StandIns(0, Files.createTempDirectory("served").toFile());
		// Each setting becomes a JVM-wide system property, seen by every later System.getProperty
		// call, including the address overrides.
		System.getProperties().putAll(standIns.settings());
	}

	@AfterAll
	static void stop() {
		standIns.stop();
	}

	@AfterEach
	void signOut() {
		// Cleared so that a later test's sign-in page asks for an email, and access tokens fall
		// back to the 3600-second default.
		System.clearProperty("stub.account");
		System.clearProperty("stub.expires");
	}

	public static Company company(String name, Environment environment) {
		var company = new Company();
		company.setName(name);
		// A Test company gets a -devel namespace and a -test secret. For example, north in Test
		// gets namespace north-devel and secret north-test-secret.
		company.setNamespace(environment == Environment.Test ? name + "-devel" : name);
		company.setClientSecret(name + (environment == Environment.Test ? "-test" : "") + "-secret");
		company.setEnvironment(environment);
		return company;
	}

	/**
	 * Runs the event loop until the sign-in ends: its result, null when empty. closeBrowser closes
	 * the sign-in window as soon as it shows.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T signIn(Maybe<T> signIn, boolean closeBrowser) throws Throwable {
		var display = Display.getDefault();
		var result = new AtomicReference<Object>();
		var done = new AtomicBoolean();
		// doFinally runs after success, empty, error or dispose, so the loop below always learns
		// that the sign-in ended. wake breaks display.sleep.
		signIn.doFinally(() -> {
			done.set(true);
			display.wake();
		}).subscribe(result::set, result::set);
		// The loop stops after 30 000 ms even if the sign-in hangs, and the assertion below then
		// fails.
		var deadline = System.currentTimeMillis() + 30_000;
		while (!done.get() && System.currentTimeMillis() < deadline) {
			// Closing every Sign in shell on each pass makes any browser window end the sign-in as
			// cancelled. A non-null result then means no window was needed.
			if (closeBrowser)
				for (Shell shell : display.getShells())
					if ("Sign in".equals(shell.getText()))
						shell.close();
			// readAndDispatch runs the asyncExec tasks that build the window. When nothing is
			// pending, sleep waits for the next event or for wake.
			if (!display.readAndDispatch())
				display.sleep();
		}
		assertTrue(done.get(), "sign-in did not end");
		// The Throwable itself is rethrown, so assertThrows sees its original type and message.
		if (result.get() instanceof Throwable t)
			throw t;
		return (T) result.get();
	}

	@Test
	void userSignInExchangesForTheProxyToken() throws Throwable {
		System.setProperty("stub.account", "ann@acme.example");
		var acme = company("acme", Environment.Production);
		Authentication auth = signIn(UserAuthenticator.authenticate(OAuthProperties.build("ann@acme.example", acme, false)), false);
		assertEquals("ann@acme.example", auth.getEmail());
		assertEquals("acme", auth.getNamespace());
		assertSame(acme, auth.getCompany());
		// Wraps the proxy token as an Authentication only to read its payload. The SignIn handler
		// sets email to the service account named in the request path.
		var proxy = new Authentication(auth.getIAMProxyToken(), null, null, null).getIdTokenPayload();
		assertEquals("acme-proxy@candata-iam.iam.gserviceaccount.com", proxy.getString("email"));
		// The user sign-in leaves its result as the current authentication, which
		// TokenRefreshServiceImpl.apply reads next.
		assertSame(auth, SupportAuthenticator.getAuthentication());

		// Runs on this thread while nothing dispatches display events, and blocks until its
		// sign-in ends.
		var refreshed = new TokenRefreshServiceImpl().apply(null);
		assertNotNull(refreshed);
		assertNotEquals(auth.getIAMProxyToken(), refreshed);
	}

	@Test
	void closingTheBrowserCancels() throws Throwable {
		var globex = company("globex", Environment.Production);
		// stub.account is unset here, so the page waits for an email, and closing the window makes
		// the sign-in end empty.
		assertNull(signIn(UserAuthenticator.authenticate(OAuthProperties.build("bob@globex.example", globex, false)), true));
	}

	@Test
	void rememberedAccountSignsInWithoutTheBrowser() throws Throwable {
		System.setProperty("stub.account", "ann@acme.example");
		var test = company("acme", Environment.Test);
		var first = signIn(UserAuthenticator.authenticate(OAuthProperties.build("ann@acme.example", test, true)), false);
		// A remembered sign-in writes its stores as files under the base directory, in one folder
		// for each realm and email.
		assertTrue(new File(System.getProperty("candata.base.directory"), ".auth/acme-test/ann@acme.example/ID").exists());
		// no account for the sign-in page now: only the stored credential can complete this
		System.clearProperty("stub.account");
		Authentication second = signIn(UserAuthenticator.authenticate(OAuthProperties.build("ann@acme.example", test, true)), true);
		assertEquals(first.getAccessToken(), second.getAccessToken());
		assertEquals("acme-devel", second.getNamespace());
	}

	@Test
	void anotherAccountIsAnErrorAndIsForgotten() throws Throwable {
		System.setProperty("stub.account", "bob@globex.example");
		var acme = company("acme", Environment.Production);
		var error = assertThrows(RuntimeException.class,
				() -> signIn(UserAuthenticator.authenticate(OAuthProperties.build("carl@acme.example", acme, true)), false));
		assertEquals("Authenticated email address is different from original.", error.getMessage());
		// The failed account's store is not left on disk.
		assertFalse(new File(System.getProperty("candata.base.directory"), ".auth/acme/carl@acme.example/ID").exists());

		System.setProperty("stub.account", "carl@acme.example");
		// With the matching account, the same remembered flow then succeeds.
		assertEquals("carl@acme.example", signIn(UserAuthenticator.authenticate(OAuthProperties.build("carl@acme.example", acme, true)), false).getEmail());
	}

	@Test
	void supportSignInFollowsTheCompanysEnvironment() throws Throwable {
		System.setProperty("stub.account", "help@company.example");
		// Both support flows run, and the page answers each of them for the same account.
		Authentication.SupportAuthentications auths = signIn(SupportAuthenticator.authenticate(OAuthSupportProperties.build("help@company.example")), false);
		assertTrue(auths.isValid());
		assertEquals(Environment.Test, auths.getTest().getCompany().getEnvironment());
		// setCompany picks the Test or the Production authentication by the company's environment.
		auths.setCompany(company("acme", Environment.Test));
		assertSame(auths.getTest(), auths.getAuthentication());
		assertEquals("acme-devel", auths.getAuthentication().getNamespace());
		auths.setCompany(company("globex", Environment.Production));
		assertSame(auths.getProduction(), auths.getAuthentication());
		// For a support account the IAM proxy token is the ID token itself.
		assertEquals(auths.getAuthentication().getIdToken(), auths.getAuthentication().getIAMProxyToken());

		// only the production flow is remembered: cancelling the test flow ends the sign-in
		var flows = OAuthSupportProperties.build("desk@company.example");
		System.setProperty("stub.account", "desk@company.example");
		assertNotNull(signIn(SupportAuthenticator.authenticate(flows.productionProperties()), false));
		System.clearProperty("stub.account");
		assertNull(signIn(SupportAuthenticator.authenticate(flows), true));
	}

	@Test
	void expiredRememberedTokenIsRefreshedWithoutTheBrowser() throws Throwable {
		System.setProperty("stub.account", "support.tester@mail.example");
		// 30 seconds is within the 60-second margin in IdCodeInstalledApp.authorize, so the next
		// sign-in treats the stored access token as expired and refreshes it.
		System.setProperty("stub.expires", "30");
		var acme = company("acme", Environment.Production);
		Authentication first = signIn(UserAuthenticator.authenticate(OAuthProperties.build("support.tester@mail.example", acme, true)), false);
		System.clearProperty("stub.account");
		Authentication second = signIn(UserAuthenticator.authenticate(OAuthProperties.build("support.tester@mail.example", acme, true)), true);
		// The refresh grant returns new access and ID tokens but no refresh token, so
		// IdCodeInstalledApp.store keeps the old refresh token.
		assertNotEquals(first.getAccessToken(), second.getAccessToken());
		assertNotEquals(first.getIdToken(), second.getIdToken());
		assertEquals(first.getRefreshToken(), second.getRefreshToken());
	}
}

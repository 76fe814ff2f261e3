/*
 * Drives the sign-in window by setting widget text and firing Selection events directly, then
 * waits on the SWT event loop for asynchronous results. Each test gets a fresh window, disposed
 * afterwards. The tests cover the company choice, status messages, the busy animation, and
 * starting bundles through the Launcher.
 */
package com.welvelor.login.zoo;

import static org.junit.jupiter.api.Assertions.*;

import com.welvelor.login.oauth.SignInTest;
import com.welvelor.login.oauth.beans.Authentication;
import com.welvelor.login.zoo.provision.Provisioner;
import com.welvelor.login.zoo.provision.interfaces.Progress;
import com.welvelor.login.zoo.provision.interfaces.ProgressMonitor;

import io.reactivex.rxjava3.subjects.MaybeSubject;

import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.startlevel.BundleStartLevel;

class LoginTest {

	/**
	 * JUnit creates a new instance per test, so every test builds its own Login on the default
	 * Display.
	 */
	Login login = new Login(Display.getDefault());

	@BeforeAll
	static void start() {
		Fixtures.start();
	}

	@AfterEach
	void close() {
		login.getLoginShell().dispose();
	}

	void signIn(String email) {
		login.email.setText(email);
		// notifyListeners calls the listeners synchronously, as if the button were pressed.
		login.signIn.notifyListeners(SWT.Selection, null);
	}

	@Test
	void userChoosesACompanyAndSignsIn() throws Throwable {
		// Receives the Authentication that the window produces once sign-in completes.
		MaybeSubject<Authentication> callback = MaybeSubject.create();
		login.setAuthenticationCallback(callback);
		System.setProperty("stub.account", "ann@acme.example");
		signIn("ann@acme.example");
		Fixtures.waitFor(() -> login.companies.isVisible());
		// ann has two companies; index 1 is the test realm, chosen and then signed into with a
		// second press.
		assertArrayEquals(new String[] { "acme", "acme-test" }, login.companies.getItems());
		login.companies.select(1);
		login.signIn.notifyListeners(SWT.Selection, null);
		Authentication auth = SignInTest.signIn(callback, false);
		assertEquals("acme-test", auth.getCompany().getRealm());
		assertEquals("acme-devel", auth.getNamespace());
		assertNotNull(auth.getIAMProxyToken());
	}

	@Test
	void emptyAndUnknownEmailsAreReported() {
		// A blank address is reported at once, with no waiting. An unknown one is reported
		// asynchronously, after which the button must be usable again.
		signIn(" ");
		assertEquals("Please enter your email address.", login.status.getText());
		signIn("nobody@nowhere.example");
		Fixtures.waitFor(() -> login.status.getText().contains("is not known"));
		assertTrue(login.signIn.isEnabled());
	}

	@Test
	void busyAnimationPlaysWhenStoppedBeforeItsFirstPaint() {
		// Drains the queue before play and again after it, then disposes; the test passes when
		// nothing throws and the widget ends disposed.
		var display = login.getLoginShell().getDisplay();
		while (display.readAndDispatch());
		login.busy.play();
		while (display.readAndDispatch());
		login.busy.dispose();
		assertTrue(login.busy.isDisposed());
	}

	@Test
	void launcherStartsTheBundlesAtTheUIStartLevel() throws Exception {
		var framework = Fixtures.container().systemBundle();
		framework.start();
		var ctx = framework.getBundleContext();
		// The bundle is installed through a reference URL, so the framework reads the jar where it
		// lies.
		var bundle = ctx.installBundle("reference:file:" + Fixtures.bundle(Files.createTempDirectory("ui").toFile(), "com.example.ui").getAbsolutePath());
		bundle.adapt(BundleStartLevel.class).setStartLevel(Provisioner.UI_START_LEVEL);
		bundle.start(Bundle.START_ACTIVATION_POLICY);
		// Not active yet, so reaching ACTIVE below can only come from the Launcher.
		assertNotEquals(Bundle.ACTIVE, bundle.getState());

		ProgressMonitor monitor = login.getProgressMonitor();
		assertTrue(new Launcher().run(ctx, monitor));
		Fixtures.waitFor(() -> bundle.getState() == Bundle.ACTIVE);
		// The window's monitor shows the message as status text.
		monitor.update(Progress.progress("done"));
		assertEquals("done", login.status.getText());
	}
}

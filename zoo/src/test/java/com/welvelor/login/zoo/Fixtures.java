package com.welvelor.login.zoo;

import com.welvelor.login.oauth.SignInTest;
import com.welvelor.login.oauth.beans.Authentication;
import com.welvelor.login.oauth.oauth2.UserAuthenticator;
import com.welvelor.login.oauth.oauth2.beans.OAuthProperties;
import com.welvelor.login.oauth.users.Company;
import com.welvelor.login.stubs.StandIns;
import com.welvelor.login.zoo.osgi.Configuration;
import com.welvelor.login.zoo.osgi.OSGiStarter;
import com.welvelor.login.zoo.users.UserValidation;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.swt.widgets.Display;

/**
 * The stand-ins and the one container that the tests of this JVM share, as the program reads its
 * settings once.
 */
public class Fixtures {

	public static final File served;
	static Configuration container;

	static {
		try {
			served = Files.createTempDirectory("served").toFile();
			// The settings become system properties before any test code that reads them runs. A
			// failure is wrapped in ExceptionInInitializerError, so the class fails to load.
			System.getProperties().putAll(new StandIns(0, served).settings());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Puts the stand-ins' settings in place: before the program's classes read them.
	 */
	public static void start() {
	}

	public static Company company(String email, int index) {
		return UserValidation.isValid(email).blockingGet().getCompanies().get(index);
	}

	public static Authentication signIn(String email, Company company) throws Throwable {
		System.setProperty("stub.account", email);
		return SignInTest.signIn(UserAuthenticator.authenticate(OAuthProperties.build(email, company, false)), false);
	}

	/**
	 * Synchronized so concurrent tests start the container at most once. It is always started for
	 * ann's first company, whatever the caller later uses.
	 */
	public static synchronized Configuration container() {
		if (container == null)
			container = OSGiStarter.start(company("ann@acme.example", 0)).blockingGet();
		return container;
	}

	public static File bundle(File folder, String symbolicName) throws Exception {
		var manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Bundle-ManifestVersion 2 is what makes an OSGi framework honour Bundle-SymbolicName.
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", symbolicName);
		manifest.getMainAttributes().putValue("Bundle-Version", "1.0.0");
		var jar = new File(folder, symbolicName + ".jar");
		// The jar holds only the manifest; closing it at once flushes it to disk.
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		return jar;
	}

	public static void waitFor(BooleanSupplier condition) {
		var display = Display.getDefault();
		// Twenty seconds from now; past that the wait fails with an AssertionError.
		var deadline = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out");
			if (!display.readAndDispatch()) {
				// When no event is pending, a 50 ms timer guarantees sleep wakes up, so the
				// condition is rechecked at least that often.
				display.timerExec(50, () -> {});
				display.sleep();
			}
		}
	}
}

package com.welvelor.login.zoo.provision;

import static org.junit.jupiter.api.Assertions.*;

import com.welvelor.login.zoo.Fixtures;
import com.welvelor.login.zoo.exceptions.UnknownUserException;
import com.welvelor.login.zoo.osgi.WorkingFolder;
import com.welvelor.login.zoo.provision.interfaces.Progress;
import com.welvelor.login.zoo.provision.interfaces.ProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.wiring.BundleWiring;

class ProvisionerTest {

	final StringBuilder shown = new StringBuilder();

	/**
	 * Collects task names and messages, one per line, for assertions on what a user would see.
	 */
	final ProgressMonitor monitor = new ProgressMonitor() {
		@Override
		public void configure(String taskName, int total) {
			shown.append(taskName).append('\n');
		}

		@Override
		public void update(Progress progress) {
			// Count-only updates carry no message and are skipped.
			if (progress.message() != null)
				shown.append(progress.message()).append('\n');
		}

		@Override
		public void complete() {
		}
	};

	@Test
	void containerStartsWithTheSWTPackagesAndALogFile() {
		var configuration = Fixtures.container();
		var workingDir = configuration.workingFolder().getDirectory();
		assertEquals(workingDir.getAbsolutePath(), System.getProperty("candata.workingDir"));
		assertTrue(new File(workingDir, "logs").list().length > 0);
		// The system bundle's package capabilities are the packages it exports to bundles, SWT
		// included.
		var exported = configuration.systemBundle().adapt(BundleWiring.class).getCapabilities("osgi.wiring.package").stream()
				.map(c -> c.getAttributes().get("osgi.wiring.package")).toList();
		assertTrue(exported.containsAll(java.util.List.of("org.eclipse.swt.widgets", "org.eclipse.swt.internal.gtk")), exported.toString());
		// the folder stays locked while the container runs
		assertThrows(Exception.class, () -> new WorkingFolder(Fixtures.company("ann@acme.example", 0)));
	}

	@Test
	void clientDataIsReadWhenItsLengthsArriveByteByByte() throws Exception {
		// Big-endian length 5, then "hello", then length 0: 4 + 5 + 4 = 13 bytes written, and the
		// remaining 4 of 17 stay zero.
		var chunks = ByteBuffer.allocate(17).putInt(5).put("hello".getBytes()).putInt(0).array();
		var trickle = new ByteArrayInputStream(chunks) {
			@Override
			public synchronized int read(byte[] buffer, int offset, int length) {
				// Returns at most one byte per call, so every 4-byte length arrives in pieces and
				// the reader must loop until it is whole.
				return super.read(buffer, offset, Math.min(length, 1));
			}
		};
		var dataProviders = new HashMap<String, InputStream>();
		// The byte count callback is ignored; the decoded data lands under the given key.
		new Provisioner().configureClientData(new MonitoredInputStream(trickle, count -> {}), "user", dataProviders);
		assertEquals("hello", new String(dataProviders.get("user").readAllBytes()));
	}

	@Test
	void provisionInstallsUnpacksAndRemoves() throws Throwable {
		var auth = Fixtures.signIn("bob@globex.example", Fixtures.company("bob@globex.example", 0));
		var ctx = Fixtures.container().systemBundle().getBundleContext();
		// The jar and the gzipped text file are placed in the served folder for the provisioning
		// run below.
		var jar = Fixtures.bundle(Fixtures.served, "com.example.served");
		try (var out = new GZIPOutputStream(new FileOutputStream(new File(Fixtures.served, "notes.txt.gz")))) {
			out.write("vb6 notes".getBytes());
		}
		new Provisioner().provision(ctx, monitor, auth).blockingAwait();

		// The served jar becomes an installed bundle at the UI start level. The .gz file is
		// unpacked under the working folder's vb6 directory without its suffix.
		var bundle = Stream.of(ctx.getBundles()).filter(b -> "com.example.served".equals(b.getSymbolicName())).findFirst().get();
		assertEquals(Provisioner.UI_START_LEVEL, bundle.adapt(BundleStartLevel.class).getStartLevel());
		var workingDir = new File(System.getProperty("candata.workingDir"));
		assertEquals("vb6 notes", Files.readString(new File(workingDir, "vb6/notes.txt").toPath()));
		assertEquals(System.getProperty("candata.rx.id"), auth.getRXId());
		assertNotNull(auth.getRXId());
		assertTrue(shown.toString().contains("Downloading 2 of 2 updates"), shown.toString());
		// Client data is reached through a Function service filtered by name; applying it to
		// "user" yields a JSON stream containing the signed-in email.
		var clientData = ctx.getServiceReferences(Function.class, "(name=ClientDataProviderService)").iterator().next();
		try (var in = (InputStream) ctx.getService(clientData).apply("user")) {
			assertTrue(new String(in.readAllBytes()).contains("\"email\":\"bob@globex.example\""));
		}

		// With the jar no longer served, a second run must uninstall the bundle installed by the
		// first.
		assertTrue(jar.delete());
		new Provisioner().provision(ctx, monitor, auth).blockingAwait();
		assertEquals(Bundle.UNINSTALLED, bundle.getState());
	}

	@Test
	void refusedAccountIsAnUnknownUser() throws Throwable {
		var auth = Fixtures.signIn("carl@acme.example", Fixtures.company("carl@acme.example", 0));
		var ctx = Fixtures.container().systemBundle().getBundleContext();
		// blockingAwait wraps a checked error in a RuntimeException, so the UnknownUserException
		// is expected as its cause.
		var error = assertThrows(RuntimeException.class, () -> new Provisioner().provision(ctx, monitor, auth).blockingAwait());
		assertInstanceOf(UnknownUserException.class, error.getCause());
	}
}

package com.welvelor.login.stubs.app;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Stand-in for the application: a window on the launcher's display that shows what it got from
 * the launcher's services, and ends the launcher when it is closed.
 */
public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext ctx) {
		var display = Display.getDefault();
		display.asyncExec(() -> {
			var shell = new Shell(display);
			shell.setData("application.shell", Boolean.TRUE);
			shell.setText("Candata application (stand-in)");
			shell.setLayout(new GridLayout());
			label(shell, "Client data: " + read(service(ctx, Function.class, "ClientDataProviderService").apply("user")));
			label(shell, "Progress service: " + (service(ctx, Consumer.class, "ProgressMonitorUpdaterService") != null));
			var token = label(shell, "Token: fetching...");
			shell.addDisposeListener(e -> System.setProperty("candata.shutdown", "true"));
			shell.setSize(640, 200);
			shell.open();
			new Thread(() -> {
				var fresh = String.valueOf(service(ctx, Function.class, "TokenRefreshService").apply(null));
				display.asyncExec(() -> {
					if (!token.isDisposed()) {
						token.setText("Token: " + fresh.substring(0, Math.min(40, fresh.length())) + "...");
						shell.layout();
					}
				});
			}).start();
		});
	}

	@Override
	public void stop(BundleContext ctx) {
	}

	static Label label(Shell shell, String text) {
		var label = new Label(shell, SWT.NONE);
		label.setText(text);
		return label;
	}

	static <T> T service(BundleContext ctx, Class<T> type, String name) {
		try {
			var references = ctx.getServiceReferences(type, "(name=" + name + ")");
			return references.isEmpty() ? null : ctx.getService(references.iterator().next());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String read(Object data) {
		try (var in = (InputStream) data) {
			return in == null ? "none" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return e.toString();
		}
	}
}

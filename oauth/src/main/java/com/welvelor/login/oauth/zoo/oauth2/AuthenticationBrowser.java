package com.welvelor.login.oauth.zoo.oauth2;

import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the sign-in pages in a window of its own on the default display. The window closes once a
 * loaded page holds the success text; closed by the user before that, it runs onCancel.
 */
public class AuthenticationBrowser implements AuthorizationCodeInstalledApp.Browser {

	final Runnable onCancel;
	final String successText;

	public AuthenticationBrowser(Runnable onCancel, String successText) {
		this.onCancel = onCancel;
		this.successText = successText;
	}

	@Override
	public void browse(String url) {
		var display = Display.getDefault();
		// Called off the UI thread by authorize. asyncExec returns at once, and the window appears
		// only while the display's event loop runs.
		display.asyncExec(() -> {
			var shell = new Shell(display);
			shell.setText("Sign in");
			shell.setLayout(new FillLayout());
			shell.setSize(600, 700);
			var browser = new Browser(shell, SWT.NONE);
			// An array, so the listener lambdas can change the flag.
			var succeeded = new boolean[1];
			browser.addProgressListener(ProgressListener.completedAdapter(e -> {
				if (browser.getText().contains(successText)) {
					succeeded[0] = true;
					shell.close();
				}
			}));
			// Fires on every close, including the one after success, hence the flag.
			shell.addDisposeListener(e -> {
				if (!succeeded[0])
					onCancel.run();
			});
			browser.setUrl(url);
			shell.open();
		});
	}
}

package com.welvelor.login.zoo;

import com.welvelor.login.oauth.beans.Authentication;
import com.welvelor.login.oauth.oauth2.Constants;
import com.welvelor.login.oauth.oauth2.SupportAuthenticator;
import com.welvelor.login.oauth.oauth2.UserAuthenticator;
import com.welvelor.login.oauth.oauth2.beans.OAuthProperties;
import com.welvelor.login.oauth.support.oauth2.beans.OAuthSupportProperties;
import com.welvelor.login.oauth.users.Company;
import com.welvelor.login.oauth.users.User;
import com.welvelor.login.zoo.provision.interfaces.Progress;
import com.welvelor.login.zoo.provision.interfaces.ProgressMonitor;
import com.welvelor.login.zoo.users.UserValidation;
import com.welvelor.login.zoo.utils.DisplayThread;
import com.welvelor.login.zoo.widgets.ImageWidget;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.subjects.MaybeSubject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The login window: checks the email, lets the user choose a company, signs the user in and then
 * shows the progress of the start.
 */
public class Login {

	protected static final String BUSY_IMAGE = "/busy.gif";

	final Display display;
	final Shell shell;
	final Text email;
	final Combo companies;
	final Button rememberMe;
	final Button signIn;
	final Label status;
	final ProgressBar working;
	final ProgressBar progress;
	final ImageWidget busy;

	/**
	 * Must be set before a sign-in succeeds, because authenticate passes the result to it without
	 * a null check.
	 */
	MaybeSubject<Authentication> authenticationCallback;
	/**
	 * The user found for the email now in the field; null until the address has been checked.
	 */
	User user;

	public Login(Display display) {
		this.display = display;
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.MIN);
		shell.setText("Candata");
		shell.setLayout(new GridLayout(2, false));

		new Label(shell, SWT.NONE).setText("Email");
		email = new Text(shell, SWT.BORDER);
		email.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		companies = new Combo(shell, SWT.READ_ONLY);
		// Any edit drops the found user and hides the company list, so the next sign-in checks the
		// new address first.
		email.addModifyListener(e -> {
			user = null;
			show(companies, false);
		});
		rememberMe = new Button(shell, SWT.CHECK);
		rememberMe.setText("Remember me");
		signIn = new Button(shell, SWT.PUSH);
		signIn.setText("Sign in");
		status = new Label(shell, SWT.WRAP);
		working = new ProgressBar(shell, SWT.INDETERMINATE);
		progress = new ProgressBar(shell, SWT.SMOOTH);
		busy = new ImageWidget(shell, new ImageLoader().load(Login.class.getResourceAsStream(BUSY_IMAGE)));
		for (Control control : new Control[] { companies, rememberMe, signIn, status, working, progress, busy })
			control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		((GridData) status.getLayoutData()).widthHint = 320;
		((GridData) busy.getLayoutData()).heightHint = busy.getImageHeight();
		((GridData) signIn.getLayoutData()).horizontalAlignment = SWT.END;

		shell.setDefaultButton(signIn);
		signIn.addListener(SWT.Selection, e -> signIn());
		// Closing the window sets the cancel property that the event loop in LoginStarter checks,
		// which ends that loop.
		shell.addListener(SWT.Close, e -> System.setProperty(LoginStarter.LOGIN_CANCELLED_KEY, "true"));

		com.welvelor.login.zoo.os.SWT.adjustDPI(shell);
		show(companies, false);
		ready("Enter your email address to sign in.");
		shell.open();
	}

	public Shell getLoginShell() {
		return shell;
	}

	public void setAuthenticationCallback(MaybeSubject<Authentication> callback) {
		authenticationCallback = callback;
	}

	protected void signIn() {
		var address = email.getText().trim();
		if (address.isEmpty()) {
			ready("Please enter your email address.");
			return;
		}
		if (user != null) {
			// The combo index matches the order of getCompanies; an index of -1, meaning nothing
			// is selected, falls back to the first company.
			authenticate(user.getCompanies().get(Math.max(0, companies.getSelectionIndex())));
			return;
		}
		busy("Checking " + address);
		// A found user, an error or an empty result, meaning the address is unknown, each moves to
		// the display thread before touching widgets.
		UserValidation.isValid(address).subscribe(
				found -> ui(() -> validated(found)),
				e -> ui(() -> ready("The email address could not be checked: " + e.getMessage())),
				() -> ui(() -> ready("The email address " + address + " is not known.")));
	}

	/**
	 * One company is taken as it is; of several, the user chooses one.
	 */
	protected void validated(User found) {
		user = found;
		if (found.getCompanies().size() == 1) {
			authenticate(found.getCompanies().get(0));
			return;
		}
		// Items keep the order of getCompanies, so the selected index in signIn picks the matching
		// Company.
		companies.setItems(found.getCompanies().stream().map(Company::getRealm).toArray(String[]::new));
		companies.select(0);
		show(companies, true);
		ready("Choose your company, then sign in.");
	}

	protected void authenticate(Company company) {
		var address = user.getEmail();
		busy("Signing in " + address + " in the browser window");
		// Addresses ending in the support domain use the support flow, which gets the chosen
		// company set on its result; all others use the user flow with the remember-me choice.
		Maybe<Authentication> authentication = address.endsWith(Constants.SUPPORT_EMAIL_DOMAIN)
				? SupportAuthenticator.authenticate(OAuthSupportProperties.build(address)).map(auths -> {
					auths.setCompany(company);
					return auths.getAuthentication();
				})
				: UserAuthenticator.authenticate(OAuthProperties.build(address, company, rememberMe.getSelection()));
		authentication.subscribe(
				auth -> ui(() -> authenticationCallback.onSuccess(auth)),
				e -> ui(() -> ready("Sign in failed: " + e.getMessage())),
				() -> ui(() -> ready("Sign in was cancelled.")));
	}

	public ProgressMonitor getProgressMonitor() {
		return new ProgressMonitor() {

			@Override
			public void configure(String taskName, int total) {
				ui(() -> {
					shell.setVisible(true);
					busy(taskName);
					// A negative total means the amount of work is unknown, so the indeterminate
					// bar shows instead of the counted one.
					show(working, total < 0);
					show(progress, total >= 0);
					// The maximum is at least 1, so a total of 0 gives a bar with a maximum of 1.
					progress.setMaximum(Math.max(total, 1));
					progress.setSelection(0);
				});
			}

			@Override
			public void update(Progress update) {
				ui(() -> {
					if (update.message() != null)
						status.setText(update.message());
					// Amounts add up from the last value; only configure resets the bar to 0.
					progress.setSelection(progress.getSelection() + update.amount());
				});
			}

			/**
			 * Called over and over once the application's window is up.
			 */
			@Override
			public void complete() {
				ui(() -> {
					// Only the first of the repeated calls finds the window visible, so the
					// animation is stopped and the window hidden just once.
					if (shell.isVisible()) {
						busy.stop();
						shell.setVisible(false);
					}
				});
			}
		};
	}

	protected void busy(String text) {
		enable(false);
		status.setText(text);
		show(working, true);
		// Playing only when stopped means repeated busy calls do not call play again.
		if (busy.isStopped())
			busy.play();
	}

	protected void ready(String text) {
		// The window may have been hidden by complete, so it is shown again before a message is
		// put in it.
		shell.setVisible(true);
		enable(true);
		status.setText(text);
		show(working, false);
		show(progress, false);
		busy.stop();
		email.setFocus();
	}

	protected void enable(boolean enabled) {
		for (Control control : new Control[] { email, companies, rememberMe, signIn })
			control.setEnabled(enabled);
	}

	/**
	 * Excluded controls take no room in the grid, and pack then resizes the window to the controls
	 * that are left.
	 */
	protected void show(Control control, boolean visible) {
		((GridData) control.getLayoutData()).exclude = !visible;
		control.setVisible(visible);
		shell.pack();
	}

	/**
	 * Runs on the display thread: now when called there, else later, unless the window is gone.
	 */
	protected void ui(Runnable runnable) {
		// On the display thread the runnable runs at once, inside the caller's stack.
		if (Display.getCurrent() == display)
			runnable.run();
		else
			DisplayThread.async(shell, () -> {
				if (!shell.isDisposed())
					runnable.run();
			});
	}
}

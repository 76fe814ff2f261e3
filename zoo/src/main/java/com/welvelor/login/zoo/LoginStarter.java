/*
 * Runs the login screen's SWT event loop and, once credentials arrive, brings up an OSGi container
 * on a background thread, provisions it, starts it and hands it to the launcher. The login UI
 * receives a MaybeSubject from buildAuthCallback, and an Authentication pushed into it flows
 * through initOSGiAndProvision and startOSGiAndProvision. OSGiStarter runs, the Configuration is
 * stored, services are registered, provisioning runs, the framework starts and the launcher is
 * scheduled on the display thread. The loop ends when the display is disposed or either system
 * property flag is set; tidy then unregisters services and stops the framework.
 */
package com.welvelor.login.zoo;

import com.welvelor.login.oauth.TokenRefreshServiceImpl;
import com.welvelor.login.oauth.beans.Authentication;
import com.welvelor.login.utils.Platform;
import com.welvelor.login.zoo.exceptions.UnknownUserException;
import com.welvelor.login.zoo.osgi.Configuration;
import com.welvelor.login.zoo.osgi.OSGiStarter;
import com.welvelor.login.zoo.provision.Provisioner;
import com.welvelor.login.zoo.provision.impl.ProgressMonitorUpdaterImpl;
import com.welvelor.login.zoo.provision.interfaces.ProgressMonitor;
import com.welvelor.login.zoo.utils.DisplayThread;
import com.welvelor.login.zoo.utils.WindowsUtils;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.MaybeSubject;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

public class LoginStarter {
	BundleContext ctx;
	ServiceRegistration<Consumer> loginRegistration;
	ServiceRegistration<Consumer> progressUpdaterRegistration;
	ServiceRegistration<Function> refreshServiceRegistration;
	
	/**
	 * Written on a computation thread when OSGiStarter succeeds and read by tidy on the display
	 * thread after the loop exits.
	 */
	Configuration configuration;
	
	protected static Logger logger = Logger.getLogger("Candata");

	/**
	 * Used as a process-wide flag: any non-null value of either property makes keepAlive return
	 * false and ends the event loop.
	 */
	protected static final String LOGIN_CANCELLED_KEY = "loginCancelled";
	protected static final String CANDATA_SHUTDOWN_KEY = "candata.shutdown";
	protected static String APPLICATION_SHELL = "application.shell";

	public static void main(String[] args) {
		new LoginStarter().start();
	}
	
	public void start() {
		try {
			Platform.initializeToolkit();

			final DeviceData data = new DeviceData();
			data.tracking = true;
			Display display = new Display(data);
			WindowsUtils.configureZoom(display);
			WindowsUtils.hookDarkModeListeners(display);
			final Login login = new Login(display);
			Shell loginShell = login.getLoginShell();
			ProgressMonitor progressMonitor = login.getProgressMonitor();
			
			Launcher launcher = new Launcher();
			MaybeSubject<Authentication> authCallback = buildAuthCallback(
				display,
				loginShell,
				launcher,
				progressMonitor
			);
			login.setAuthenticationCallback(authCallback);

			// If the display is already disposed the loop never runs and control goes straight to
			// tidy.
			final AtomicBoolean doLoop = new AtomicBoolean(!display.isDisposed());
			while (doLoop.get()) {
				// When no event is pending, sleep blocks until one arrives; runnables posted with
				// asyncExec from other threads also wake it.
				if (!display.readAndDispatch())
					display.sleep();

				// Checked first because querying shells on a disposed display would throw.
				if (keepAlive(display)) {
					/*
					 * This isn't perfect, but if the app shell shows up then make the progress
					 * monitor stop expecting more work
					 */
					if (display.getShells().length == 2 || hasApplicationShell(display))
						progressMonitor.complete();
				}

				// Re-evaluated after dispatch so a flag set by a dispatched runnable, such as
				// doRun or showFail, ends the loop on this pass.
				doLoop.set(keepAlive(display));
			}

			tidy();
			
		} catch(Throwable e) {
			// This path rethrows without calling tidy, so services and the framework are left as
			// they are.
			e.printStackTrace();
			logger.log(Level.SEVERE, "error on login screen", e);
			throw new RuntimeException(e);
		}
	}
	
	protected boolean hasApplicationShell(Display display) {
		// Only live shells tagged with setData under APPLICATION_SHELL count.
		return (Stream.of(display.getShells())
			.anyMatch(s ->
				!s.isDisposed() && 
				s.getData(APPLICATION_SHELL) != null
			)
		);
	}
	
	protected boolean keepAlive(Display display) {
		return (
			!display.isDisposed() &&
			System.getProperty(CANDATA_SHUTDOWN_KEY) == null &&
			System.getProperty(LOGIN_CANCELLED_KEY) == null
		);
	}
	
	/**
	 * Services are unregistered before the system bundle stops; the IllegalStateException thrown
	 * for an already-unregistered service is swallowed so shutdown continues.
	 */
	protected void tidy() {
		if (refreshServiceRegistration != null)
			try {
				refreshServiceRegistration.unregister();
			} catch(IllegalStateException e) {
				
			}
		
		if (progressUpdaterRegistration != null)
			try {
				progressUpdaterRegistration.unregister();
			} catch(IllegalStateException e) {
				
			}
		
		/*
		 * This could be null if the login screen was closed before the
		 * OSGi container got to that far.
		 */
		if (configuration != null) {
			try {
				logger.log(Level.INFO, "Shutting down");
				configuration.systemBundle().stop();
			} catch (BundleException e) {
				logger.log(Level.SEVERE, "error shutting down", e);
			}
			// The working folder is closed only after the framework stop has been attempted, even
			// if stopping failed.
			logger.log(Level.INFO, "Unlocking working folder " + configuration.workingFolder().getDirectory().getAbsolutePath());
			configuration.workingFolder().close();
		}
	}

	/**
	 * Once login information is collected, we try to bring up the OSGi container
	 * at which point we provision and then run the application.
	 */
	protected MaybeSubject<Authentication> buildAuthCallback(
		Display display,
		Shell shell,
		Launcher launcher,
		ProgressMonitor progressMonitor
	) {
		// A MaybeSubject delivers at most one value, so only the first authentication starts the
		// container.
		MaybeSubject<Authentication> authCallback = MaybeSubject.create();

		// Subscribed immediately so the chain is live before the login UI can emit; errors end the
		// chain and are only logged here.
		authCallback
		.subscribeOn(Schedulers.computation())
		.observeOn(Schedulers.computation())
		.flatMapCompletable(auth -> initOSGiAndProvision(
			display,
			shell,
			launcher,
			progressMonitor,
			auth
		))
		.subscribe(() -> {}, e -> {
			logger.log(Level.SEVERE, "failed to start the OSGi container", e);
		});
		return authCallback;
	}

	/**
	 * Once we're logged in, we can get the token we need to make this OSGi container
	 * work.  We need to open the container now and we do that here.
	 */
	protected Completable initOSGiAndProvision(
		final Display display,
		final Shell loginShell,
		final Launcher launcher,
		final ProgressMonitor monitor,
		Authentication auth
	) {
		// The configuration is recorded before provisioning so tidy can stop the framework even if
		// a later step fails.
		return (
			OSGiStarter.start(auth.getCompany())
			.doOnSuccess(c ->
				this.configuration = c
			)
			.map(Configuration::systemBundle)
			.flatMapCompletable(sb -> startOSGiAndProvision(display, loginShell, launcher, monitor, auth, sb))
		);
	}
	
	/**
	 * Provision the container, start the OSGi container itself, and then run
	 * the actual application.
	 */
	protected Completable startOSGiAndProvision(
		final Display display,
		final Shell loginShell,
		final Launcher launcher,
		final ProgressMonitor monitor,
		final Authentication auth,
		final Framework systemBundle
	) {
		// If getBundleContext returns null, fromCallable yields an empty Maybe and the whole chain
		// completes without provisioning or running.
		return (
			Maybe.<BundleContext>
			fromCallable(systemBundle::getBundleContext)
			.doOnSuccess(ctx -> {
				// Registration happens before provisioning, so tidy finds the registrations even
				// when provisioning fails.
				registerServices(ctx, monitor);
			})
			.flatMapCompletable(ctx -> {
				Provisioner provisioner = new Provisioner();
				return (
					provisioner
					.provision(ctx, monitor, auth)
					.andThen(Completable.fromAction(systemBundle::start))
					.andThen(Completable.fromAction(() -> {
						doRun(display, launcher, monitor, ctx);
					}))
				);
			})
			.doOnError(t -> {
				// Only an error whose cause is UnknownUserException gets the unknown-user dialog;
				// anything else gets the generic failure dialog. The error still propagates to the
				// logger in buildAuthCallback.
				if (t.getCause() instanceof UnknownUserException)
					DisplayThread.async(
						loginShell,
						() ->
							showUnknownUser(loginShell, ((UnknownUserException)t.getCause()).getEmail(), monitor)
					);
				else
					DisplayThread.async(
						loginShell,
						() -> showFail(loginShell, monitor)
					);
			})
		);
	}

	protected void registerServices(
		final BundleContext ctx,
		ProgressMonitor monitor
	) {
		this.refreshServiceRegistration = TokenRefreshServiceImpl.register(ctx);
		this.progressUpdaterRegistration = ProgressMonitorUpdaterImpl.register(ctx, monitor);
	}

	protected void doRun(
		Display display,
		final Launcher launcher,
		ProgressMonitor monitor,
		final BundleContext ctx
	) {
		display.asyncExec(() -> {
			// A false result from the launcher sets the cancel flag, which ends the event loop and
			// triggers tidy.
			if (!launcher.run(ctx, monitor))
				System.setProperty(LOGIN_CANCELLED_KEY, "true");
		});
	}

	protected void showUnknownUser(
		Shell shell,
		String email,
		ProgressMonitor progressMonitor
	) {
		// The flag is set before the disposed check so the loop stops even when no dialog can be
		// shown.
		System.setProperty(LOGIN_CANCELLED_KEY, "true");

		if (shell.isDisposed())
			return;

		MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
		messageBox.setText("Unknown User");
		messageBox.setMessage("The application doesn't recognize the email address " + email + ".  Please contact support@vendor.example.");
		// Blocks until the user dismisses the dialog; the monitor is completed only afterwards.
		messageBox.open();
		
		progressMonitor.complete();
	}
	
	protected void showFail(
		Shell shell,
		ProgressMonitor progressMonitor
	) {
		// Same sequence as showUnknownUser: flag first, then a blocking dialog, then complete the
		// monitor.
		System.setProperty(LOGIN_CANCELLED_KEY, "true");

		if (shell.isDisposed())
			return;

		MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
		messageBox.setText("Error");
		messageBox.setMessage("The application failed to start.  Please try again or contact support@vendor.example.");
		messageBox.open();
		
		progressMonitor.complete();
	}
}

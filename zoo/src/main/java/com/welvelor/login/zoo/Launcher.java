package com.welvelor.login.zoo;

import com.welvelor.login.zoo.provision.Provisioner;
import com.welvelor.login.zoo.provision.interfaces.Progress;
import com.welvelor.login.zoo.provision.interfaces.ProgressMonitor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.startlevel.FrameworkStartLevel;

/**
 * Starts the provisioned application.
 */
public class Launcher {

	protected static Logger logger = Logger.getLogger("Candata");

	/**
	 * Raises the framework to the start level where the provisioner put the application's bundles,
	 * which starts them; false when that could not be asked for.
	 */
	public boolean run(BundleContext ctx, ProgressMonitor monitor) {
		try {
			monitor.update(Progress.progress("Starting application"));
			// Bundle 0 is the system bundle. Its start level changes asynchronously, so returning
			// true does not mean the bundles have started yet.
			ctx.getBundle(0).adapt(FrameworkStartLevel.class).setStartLevel(Provisioner.UI_START_LEVEL);
			return true;
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, "failed to start the application", e);
			return false;
		}
	}
}

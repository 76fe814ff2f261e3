package com.welvelor.login.zoo.provision.impl;

import com.welvelor.login.zoo.provision.interfaces.ProgressMonitor;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.function.Consumer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Lets the application's bundles report progress to the login window's monitor.
 */
@SuppressWarnings("rawtypes")
public class ProgressMonitorUpdaterImpl {

	/**
	 * Bundles find the updater by name=ProgressMonitorUpdaterService; the returned registration is
	 * what unregisters it.
	 */
	public static ServiceRegistration<Consumer> register(BundleContext ctx, ProgressMonitor monitor) {
		Dictionary<String, String> properties = new Hashtable<>();
		properties.put("name", "ProgressMonitorUpdaterService");
		return ctx.registerService(Consumer.class, monitor.progressUpdater(), properties);
	}
}

/*
 * Boots an OSGi framework for a company. It prepares a working folder and a file logger, builds
 * the framework properties, loads the single FrameworkFactory listed under META-INF/services,
 * initialises the framework, and wires in the log reader and a JVM shutdown hook. start wraps init
 * in a Single with a 20 second timeout. init calls getProperties, registerLogger,
 * displayProperties and the instance start, which opens the tracker that the shutdown hook later
 * reads. The static logger is null until createLogger returns, so earlier messages from error go
 * only to standard error.
 */
package com.welvelor.login.zoo.osgi;

import com.welvelor.login.oauth.users.Company;
import com.welvelor.login.zoo.os.SWT;
import com.welvelor.login.zoo.osgi.tools.LoggerImpl;

import io.reactivex.rxjava3.core.Single;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.log.LogReaderService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This launches the OSGi framework with the Logger so that initial failures get logged.
 */
@SuppressWarnings( {"static-use","rawtypes"})
public class OSGiStarter
{
	static Logger			logger;

	protected BundleContext	ctx;
	// Tracks Runnable services that carry a Runtime.ShutdownHook property; start fills it and the
	// shutdown hook drains it.
	protected ServiceTracker<Runnable, Runnable> frameworkStoppingListeners;

	public static Single<Configuration> start(Company company)
		{
			// Nothing runs until the Single is subscribed; if init takes longer than 20 seconds,
			// the subscriber gets a TimeoutException.
			return Single.fromCallable( () -> new OSGiStarter().init(company))
					    .timeout(20, TimeUnit.SECONDS) ;
		}

	protected Configuration init(Company company) throws Exception
	{
		// The working folder stays open in the Configuration; tidy and the shutdown hook close it.
		try
		{
			WorkingFolder workingFolder = new WorkingFolder(company);
			File workDir	= workingFolder.getDirectory();
			logger	= createLogger(workDir);
			logger.log(Level.INFO, "Working Directory: " + workDir.getAbsolutePath());
			logger.log(Level.INFO, "OS: " + System.getProperty( "os.name" ) + " " + System.getProperty( "os.arch" ));
	
			Properties properties	= System.getProperties();
			StringBuilder output	= new StringBuilder( "Properties:\n" );
			properties.forEach( (k, v) -> output.append( "  " +k+ ": " + v + "\n" ) );
			logger.log(Level.INFO, output.toString());
	
			Map<String, String> osgiProp = getProperties(workDir);
	
			ClassLoader loader	= getClass().getClassLoader();
			List<String> implementations =
					getMetaInfServices(loader, FrameworkFactory.class.getName());
			// The same class named in two service files also counts as more than one.
			if (implementations.size() == 0) 
			{
				error( "Found no fw implementation" );
				System.exit(1);
			} 
			else if (implementations.size() > 1) 
			{
				error("Found more than one framework implementations: " + implementations);
				System.exit(1);
			} 
	
			String implementation = implementations.get(0);
			Class<?> clazz = loader.loadClass(implementation);
			FrameworkFactory factory = (FrameworkFactory) clazz.newInstance();
			// The framework is created from the getProperties map and initialised, which makes its
			// bundle context available to registerLogger and start.
			Framework systemBundle = factory.newFramework(osgiProp);
			systemBundle.init();
			registerLogger( systemBundle.getBundleContext() );
	
			displayProperties(systemBundle);
	
			start( systemBundle, workingFolder );
			logger.log( Level.INFO, 
						"OSGi Started.  Bundles: " + systemBundle.getBundleContext().getBundles().length);
			return new Configuration(systemBundle, workingFolder);
		}
		catch (Exception e) 
		{
			// Every failure ends the JVM with status 1 after printing the error and, when the
			// logger exists, logging it.
			e.printStackTrace();
			if (logger != null)
				logger.log( Level.SEVERE, "Application exiting due to error", e );
			System.exit(1);
			throw e;
		}
	}
	
	private List<String> getMetaInfServices(ClassLoader loader, String factory) 
			throws IOException
	{
		// Reads every service file of that name that the loader can see, and flattens their
		// entries into one list in resource order.
		return Collections.list( loader.getResources("META-INF/services/" + factory ))
						  .stream()
						  .map( this::getFactories )
						  .flatMap(Collection::stream)
						  .toList();
	}
	
	private List<String> getFactories(URL url)
	{
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) 
		{
			// Only lines beginning exactly with # are dropped; an IOException is rethrown
			// unchecked because this runs inside a stream map.
			return reader.lines()
						 .filter(line -> !line.startsWith(HASH))    // Remove comment lines
						 .filter(line -> !line.isBlank())		  // remove empty lines
						 .toList();
		} 
		catch (IOException e) 
		{
			throw new RuntimeException( e );
		}
	}
	
	protected Map<String, String> getProperties(File workingDir) throws Exception
	{
		Map<String, String> osgiProp = new HashMap<>();

		osgiProp.put( "eclipse.ignoreApp", "true" );
		osgiProp.put( "osgi.startLevel", APP_START_LEVEL.toString() );
		osgiProp.put( "osgi.compatibility.bootdelegation", "true" );
		// The null check comes after the first entries are put, so a null folder still fails init
		// before the map is returned.
		if (workingDir == null) 
		{
			throw new Exception( "Unable to find a working folder: " + workingDir );
		}

		osgiProp.put( "osgi.configuration.area", workingDir.getAbsolutePath() );
		osgiProp.put( "osgi.framework.activeThreadType", "none" );
		
		String debugFile	= System.getProperty("osgi.debug");
		if (debugFile != null)
			osgiProp.put("osgi.debug", debugFile);
		
		String dsDebug		= System.getProperty("ds.loglevel");
		if (dsDebug != null)
			osgiProp.put( "ds.loglevel", dsDebug);
		
		// PACKAGES_TO_EXPORT is empty, so the extra system packages are the SWT ones; removing the
		// newlines left by the text blocks gives one comma-separated list.
		String exported	= Stream.concat( Stream.of(PACKAGES_TO_EXPORT) , 
										 SWT.getPackagesToExport() )
									   .collect( Collectors.joining( "," ) );
		exported		= exported.replace( "\n", "" );
		osgiProp.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, exported );

		return osgiProp;
	}

	protected void start(Framework systemBundle, WorkingFolder workingFolder) throws Exception
	{
		ctx = systemBundle.getBundleContext();

		// The filter accepts any value of Runtime.ShutdownHook; open(true) tracks matching
		// services from every bundle, not only those sharing this class space.
		frameworkStoppingListeners	= new ServiceTracker<Runnable, Runnable>(ctx, 
									ctx.createFilter(
											"(&(objectclass=java.lang.Runnable)(Runtime.ShutdownHook=*))"), null);
		frameworkStoppingListeners.open(true);

		hookShutdownListener(systemBundle, workingFolder);
	}

	protected void hookShutdownListener(Framework systemBundle, WorkingFolder workingFolder)
	{
		// The system property marks the whole JVM, so a second start in the same process adds no
		// second hook.
		if (System.getProperty(SHUTDOWNHOOK_INSTALLED) != null)
			return;
		
		System.setProperty(SHUTDOWNHOOK_INSTALLED, "true");

		Runtime.getRuntime()
			   .addShutdownHook(new Thread(() -> {
					try 
					{
						error("Calling the Framework Stopping listeners");
						// The field is read when the hook runs, so start must have set it before
						// shutdown.
						Object[] shutdownHooks = frameworkStoppingListeners.getServices();
						if (shutdownHooks != null)
						for (Object shutdown : shutdownHooks) 
						{
							error("Calling " + shutdown.getClass());
							((Runnable) shutdown).run();
						}
						frameworkStoppingListeners.close();

						error("Shutting down the framework");
						// stop is asynchronous, so the bundles are given up to 20 seconds to stop
						// before the working folder is closed.
						systemBundle.stop();
						// If any step throws, the trace is printed and the remaining steps, halt
						// included, are skipped; halt ends the JVM at once without waiting for
						// other shutdown hooks.
						systemBundle.waitForStop(TimeUnit.SECONDS.toMillis(20));

						error("Shutting down sent waiting for bundles");
						workingFolder.close();
						
						error("Shutting down");
						Runtime.getRuntime().halt(0);
					} catch (Throwable e) 
					{
						e.printStackTrace();
					}
				}));
	}

	protected static void displayProperties(Bundle bundle)
	{
		// Writes each attribute of the system bundle's osgi.native capabilities on its own line,
		// through error, so the list reaches both standard error and the log.
		BundleWiring bundleWiring = bundle.adapt( BundleWiring.class );
		List<BundleCapability> capabilities = bundleWiring.getCapabilities( "osgi.native" );
		
		StringBuilder properties = new StringBuilder();
		properties.append( "osgi.native:\n" );
		for (BundleCapability capability : capabilities) 
		{
			for (Map.Entry<String, Object> attr : capability.getAttributes().entrySet()) 
			{
				properties.append( 
						"   "+attr.getKey() + " " + attr.getValue() + "\n");
			}
		}
		error(properties.toString());
	}
	
	public static void error(String message)
	{
		System.err.println(message);
		if (logger != null)
			logger.info(message);
	}
	
	/**
	 * Registers the logger at the OSGi level. If no log reader service is found this is skipped and the logger
	 * just writes to a file.
	 */
	protected void registerLogger(BundleContext ctx) throws InvalidSyntaxException
	{
		@SuppressWarnings("unchecked")
		ServiceReference<LogReaderService>[] refs	= (ServiceReference<LogReaderService>[]) ctx.getAllServiceReferences(LogReaderService.class.getName(), null);
		if (refs != null) 
		{
			// Only the first reader found gets the listener.
			ctx.getService(refs[0]).addLogListener(new LoggerImpl());
		}
	}

	protected static Logger createLogger(File workDir)
	{
		Logger	logger	= Logger.getLogger( "Candata" );
		
		logger.setLevel( Level.ALL );
		try 
		{
			File	logFileFolder	= new File(workDir, "/logs");
			// Old logs are removed before the new file is opened, so the current log is never
			// deleted.
			tidyOldLogs(logFileFolder);
			
			logFileFolder.mkdirs();
			// The name is the local start time to the second, yyyyMMddHHmmss, followed by .log.
			String	filename	= DateTimeFormatter.ofPattern( "yyyyMMddHHmmss" )
					.format( LocalDateTime.now() ) + ".log";
			File logFile	= new File(logFileFolder, filename);
			FileHandler fh	= new FileHandler(logFile.getAbsolutePath());
			fh.setFormatter(new CandataFormatter() );
			logger.addHandler(fh);
		} catch (Exception e) 
		{
			// On failure the logger is still returned, with no file handler.
			logger.log(Level.SEVERE, "Error adding log file", e);
			e.printStackTrace();
		}
		return logger;
	}

	/**
	 * Delete any logs that are older than a month.
	 */
	protected static void tidyOldLogs(File logFolder)
	{
		try
		{
			if (logFolder.exists())
			{
				// Every file in the folder counts, not only .log files, and the cutoff reads local
				// time as UTC; if the path is not a directory, listFiles returns null and the
				// failure is logged.
				for (File file : logFolder.listFiles())
					if (Instant.ofEpochMilli( file.lastModified() )
								.isBefore( LocalDateTime.now()
														.minusMonths(1)
														.toInstant(ZoneOffset.UTC) ))
						file.delete();
			}
		} catch (Throwable t)
		{
			// If createLogger is the caller, the static logger may still be null here, so the
			// logger is taken by its name.
			Logger.getLogger( "Candata" ).log(Level.SEVERE, "problem tidying old logs", t);
		}
	}
	

	protected static final Integer	APP_START_LEVEL	= 2;

	protected static final int		START_LEVEL				= 6;
	
	protected static final String	SHUTDOWNHOOK_INSTALLED	= "shutdownHook.installed";

	static final String				HASH					= "#";

    static final String[] PACKAGES_TO_EXPORT  =
	{
	}				;
}

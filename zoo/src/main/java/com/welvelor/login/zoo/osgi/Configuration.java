package com.welvelor.login.zoo.osgi;

import org.osgi.framework.launch.Framework;

/**
 * Configuration of the started OSGi framework.
 */
public record Configuration(
		Framework systemBundle, 
		WorkingFolder workingFolder)
	{
	}

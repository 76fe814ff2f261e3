package com.welvelor.login.zoo.utils;

import com.welvelor.login.utils.Platform;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * Display settings that only Windows needs; elsewhere the display is left as it is.
 */
public class WindowsUtils {

	/**
	 * SWT reads the first key as a system property and the second as display data.
	 */
	static final String AUTO_SCALE_ON_RUNTIME = "swt.autoScale.updateOnRuntime";
	static final String DARK_MODE_EXPLORER_THEME = "org.eclipse.swt.internal.win32.useDarkModeExplorerTheme";

	/**
	 * Rescales the windows when they move to a monitor of another zoom.
	 */
	public static void configureZoom(Display display) {
		if (Platform.isWindows())
			System.setProperty(AUTO_SCALE_ON_RUNTIME, "true");
	}

	/**
	 * Follows the system's dark mode, now and when it changes.
	 */
	public static void hookDarkModeListeners(Display display) {
		if (!Platform.isWindows())
			return;
		// Set now for the current theme, then again on each SWT.Settings event, which SWT sends
		// when system settings change.
		display.setData(DARK_MODE_EXPLORER_THEME, Display.isSystemDarkTheme());
		display.addListener(SWT.Settings, e -> display.setData(DARK_MODE_EXPLORER_THEME, Display.isSystemDarkTheme()));
	}
}

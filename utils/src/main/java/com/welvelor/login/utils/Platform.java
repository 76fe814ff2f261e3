package com.welvelor.login.utils;

import org.eclipse.swt.widgets.Display;

public class Platform {

    public enum OS {
        OSX,
        Windows,
        GTK
    }

    /**
     * Anything whose lower-cased name starts with neither mac nor windows counts as GTK, so every
     * other system takes the GTK path.
     */
    public static OS getOS() {
        final var name = System.getProperty("os.name").toLowerCase();
        if (name.startsWith("mac"))
            return OS.OSX;
        if (name.startsWith("windows"))
            return OS.Windows;
        return OS.GTK;
    }

    public static boolean isWindows() {
        return getOS() == OS.Windows;
    }

    public static boolean isOSX() {
        return getOS() == OS.OSX;
    }

    /**
     * Must run before the first Display is created.
     */
    public static void initializeToolkit() {
        Display.setAppName("Candata");
        Display.setAppVersion(Version.VERSION);
    }
}

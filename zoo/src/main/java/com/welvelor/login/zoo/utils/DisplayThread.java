package com.welvelor.login.zoo.utils;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DisplayThread {

	/**
	 * Runs the runnable later on the shell's display thread; the runnable is still run when the
	 * shell is gone, on the default display, and checks for that itself.
	 */
	public static void async(Shell shell, Runnable runnable) {
		// A disposed shell can't give its display. If the display is gone too, the runnable is
		// dropped.
		Display display = shell.isDisposed() ? Display.getDefault() : shell.getDisplay();
		if (!display.isDisposed())
			display.asyncExec(runnable);
	}
}

/*
 * Supplies the SWT package names that the OSGi framework must export from the class path for the
 * current platform, and scales grid layout hints in a widget tree by the display DPI.
 * getPackagesToExport merges the shared package list with one platform list. adjustDPI walks every
 * descendant of a composite through adjust and adjustLayout, multiplying each set hint by
 * getMagnification.
 */
package com.welvelor.login.zoo.os;

import com.welvelor.login.utils.Platform;

import java.util.stream.Stream;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class SWT
{
	/**
	 * Baseline DPI that counts as a magnification of 1; a display reporting 144 gives 144 / 96 =
	 * 1.5.
	 */
	protected static float	DEFAULT_DPI	= 96;
	
	static final String BasePackages = """
		org.eclipse.swt,
		org.eclipse.swt.accessibility,
		org.eclipse.swt.awt,
		org.eclipse.swt.browser,
		org.eclipse.swt.custom,
		org.eclipse.swt.dnd,
		org.eclipse.swt.events,
		org.eclipse.swt.graphics,
		org.eclipse.swt.internal.image,
		org.eclipse.swt.internal,
		org.eclipse.swt.layout,
		org.eclipse.swt.opengl,
		org.eclipse.swt.printing,
		org.eclipse.swt.program,
		org.eclipse.swt.widgets
		""";

	static final String OSXPackages = """
		org.eclipse.swt.internal.cocoa,
		org.eclipse.swt.internal.graphics
		""";

	static final String WindowsPackages = """
		org.eclipse.swt.internal.gdip,
		org.eclipse.swt.internal.ole.win32,
		org.eclipse.swt.internal.opengl.win32,
		org.eclipse.swt.internal.win32,
		org.eclipse.swt.ole.win32
		""";

	static final String GTKPackages = """
		org.eclipse.swt.internal.accessibility.gtk,
		org.eclipse.swt.internal.cairo,
		org.eclipse.swt.internal.dnd.gtk,
		org.eclipse.swt.internal.gtk,
		org.eclipse.swt.internal.gtk3,
		org.eclipse.swt.internal.gtk4,
		org.eclipse.swt.internal.opengl.glx,
		org.eclipse.swt.internal.webkit
		""";

	static public Stream<String> getPackagesToExport()
	{
		String osPackages = switch (Platform.getOS()) 
		{
			case OSX -> OSXPackages;
			case Windows -> WindowsPackages;
			case GTK -> GTKPackages;
		};
		
		// Each text block ends with a newline and keeps its indentation, so the split entries
		// carry newlines and tabs; the caller removes the newlines when it joins them.
		return Stream.of( (BasePackages + "," + osPackages).split(",") );
	}

	public static Composite adjustDPI(Composite control)
	{
		// Hints are scaled in place, so calling this again on the same tree multiplies them again.
		if (getMagnification() == 1)
			return control;

		adjust(control);
		return control;
	}
	
	protected static float getMagnification()
	{
		// macOS always counts as unscaled, so no hint changes there.
		if (Platform.isOSX()) return 1; 
		
		float currentDPI	= Display.getDefault().getDPI().x;
		return currentDPI / DEFAULT_DPI;
	}

	protected static void adjust(Composite control)
	{
		// Only descendants are scaled; the composite passed in keeps its own layout data.
		for (Control child : control.getChildren()) 
		{
			adjustLayout(child);
			
			if (child instanceof Composite composite)
				adjust(composite);
		}
	}

	protected static void adjustLayout(Control control)
	{
		var layoutData	= control.getLayoutData();
		if (layoutData instanceof GridData data)
		{
			// SWT.DEFAULT and a zero minimum mean no size was given, so they stay as they are; a
			// heightHint of 20 at 1.5 becomes 30, truncated by the int cast.
			if (data.heightHint != org.eclipse.swt.SWT.DEFAULT)
				data.heightHint	= (int) (data.heightHint * getMagnification());
			if (data.widthHint != org.eclipse.swt.SWT.DEFAULT)
				data.widthHint	= (int) (data.widthHint * getMagnification());
			if (data.minimumHeight != 0)
				data.minimumHeight	= (int) (data.minimumHeight * getMagnification());
			if (data.minimumWidth != 0)
				data.minimumWidth	= (int) (data.minimumWidth * getMagnification());
			
			control.setLayoutData(data);
		}
	}
}

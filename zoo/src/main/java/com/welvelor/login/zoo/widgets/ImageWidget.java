/*
 * Plays image frames as an animation on an SWT canvas, stretching each frame to the widget size.
 * run() is a display timer loop: it sets a redraw marker, repaints, and reschedules itself after
 * the frame's delay until the widget is stopped, hidden or disposed. The paint listener moves on
 * one frame only when that marker is set. In single-loop mode the last frame is held, and loop()
 * starts over from the first frame.
 */
package com.welvelor.login.zoo.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class ImageWidget extends Canvas implements Runnable {

	public ImageWidget(Composite parent, ImageData[] images) {

		super(parent, SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED | SWT.TRANSPARENT);

		imageDataArray = images;

		// With a null array no listeners are added, so nothing is painted; the size getters return
		// 0 for a null or empty array.
		if (images == null)
			return;

		if (imageDataArray.length > 0)
			currentImageData = imageDataArray[0];

		addControlListener(new ControlListener() {

			public void controlMoved(ControlEvent event) {

				if (imageDataArray == null || imageDataArray.length == 0)
					return;

				// Centres the first frame within the bounds; for example, width 200 and frame
				// width 120 give x = bounds.x + 40.
				ImageWidget.this.x = getBounds().x + (getBounds().width - imageDataArray[0].width) / 2;
				ImageWidget.this.y = getBounds().y + (getBounds().height - imageDataArray[0].height) / 2;

			}

			public void controlResized(ControlEvent event) {

				if (imageDataArray == null || imageDataArray.length == 0) return;

				ImageWidget.this.x = getBounds().x + (getBounds().width - imageDataArray[0].width) / 2;
				ImageWidget.this.y = getBounds().y + (getBounds().height - imageDataArray[0].height) / 2;

			}

		});

		// This Color belongs to the shell, so dispose below only lets go of it.
		shellBackground = getShell().getBackground();

		addPaintListener(event -> {

			if (isStopped) {

				event.gc.setBackground(shellBackground);

				return;

			}

			if (imageDataArray == null || imageDataArray.length == 0) return;

			// Reading and then clearing the marker means only a repaint requested by run() moves
			// the frame, by at most one step per marker.
			boolean redrawIssued = getData(REDRAW_KEY) != null;

			setData(REDRAW_KEY, null);

			event.gc.setBackground(shellBackground);

			int procCount = (redrawIssued ? 1 : 0);

			// The modulo wraps the index: with 5 frames, index 4 plus 1 becomes 0.
			imageDataIndex = (imageDataIndex + procCount) % imageDataArray.length;

			if (singleLoop && singleLoopDone)

				imageDataIndex = imageDataArray.length - 1;
			
			currentImageData = imageDataArray[imageDataIndex];

			// A new Image is built on each paint and disposed right after drawing, so no native
			// image outlives the paint.
			Image currentImage = new Image(event.display, currentImageData);
			
			/*
			 * draw the image scaled to the widget bounds
			 */

			int x0 = getBounds().width;

			int y0 = getBounds().height;

			event.gc.drawImage(currentImage, 0, 0, currentImageData.width, currentImageData.height, horizontalMargin, verticalMargin, x0, y0);

			currentImage.dispose();

		});

		// Disposing the shell disposes this widget and lets go of the shell's background colour.
		getShell().addDisposeListener(e -> {

			dispose();

		});

	}

	public ImageWidget(Composite parent, int style) {

		super(parent, style);

	}

	public void setSingleLoop() {

		singleLoop = true;

	}

	public void dispose() {

		shellBackground = null;

		super.dispose();

	}

	public int getImageWidth() {

		if (imageDataArray == null || imageDataArray.length == 0)
			return 0;

		return imageDataArray[0].width;

	}

	public int getImageHeight() {

		if (imageDataArray == null || imageDataArray.length == 0)
			return 0;

		return imageDataArray[0].height;

	}

	public void play() {

		setStopped(false);

	}

	public void stop() {

		setStopped(true);

	}

	public boolean isStopped() {

		return isStopped;

	}

	private void setStopped(boolean fullStop) {

		this.isStopped = fullStop;

		if (!isStopped()) {

			// Resuming posts run() once to the UI thread, and run() then reschedules itself;
			// stopping only sets the flag, which run() checks before rescheduling.
			getDisplay().asyncExec(this);

		}

	}

	public void loop() {

		// Resets to the first frame and clears the hold, so a single loop can play again.
		singleLoopDone = false;

		imageDataIndex = 0;

		redraw();

	}

	public void setHorizontalMargin(int margin) {

		this.horizontalMargin = margin;

	}

	public void setVerticalMargin(int margin) {

		this.verticalMargin = margin;

	}

	public void run() {

		// bail if disposed or hidden...

		if (isDisposed() || !isVisible())
			return;

		setData(REDRAW_KEY, "true");

		redraw();

		// if we are done with the single loop staycool...

		if (singleLoop && imageDataIndex + 1 == imageDataArray.length)
			singleLoopDone = true;

		// if we are stopped don't kickoff another loop...

		if (isStopped()) return;

		// delayTime counts hundredths of a second, so multiplying by 10 gives milliseconds; short
		// delays are then raised, so 0 becomes 30, 20 becomes 30 and 25 becomes 35.
		int scanDelay = currentImageData.delayTime * 10;

		if (scanDelay < 20) scanDelay += 30;

		if (scanDelay < 30) scanDelay += 10;

		getDisplay().timerExec(scanDelay, this);

	}

	final boolean useGIFBackground = false;

	Color shellBackground;

	private static final String REDRAW_KEY = "redraw.issued";

	private boolean isStopped = false;

	private int x, y, imageDataIndex;

	private boolean singleLoop = false;

	private boolean singleLoopDone = false;

	private int verticalMargin = 0;

	private int horizontalMargin = 0;

	private ImageData currentImageData;

	private ImageData[] imageDataArray;

}

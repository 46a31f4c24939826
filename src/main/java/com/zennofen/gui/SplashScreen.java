/*
 * White composite that shows one splash image, loaded from a resource in this class's package,
 * centered in a label that fills the composite. The composite owns the image and frees it when it
 * is disposed.
 */
package com.zennofen.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public final class SplashScreen extends Composite {
	/**
	 * Create the composite.
	 */
	public SplashScreen(Composite parent, int style) {
		super(parent, style);
		Display display = Display.getDefault();
		setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		GridLayout gl = new GridLayout(1, false);
		setLayout(gl);

		CLabel lblSplash = new CLabel(this, SWT.NONE);
		// All four label margins are zeroed so the image takes the label's full area with no white
		// border.
		lblSplash.setBottomMargin(0);
		lblSplash.setLeftMargin(0);
		lblSplash.setRightMargin(0);
		lblSplash.setTopMargin(0);
		lblSplash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// The image is looked up next to this class on the classpath, and this composite alone
		// owns it.
		final Image img = new Image(Display.getDefault(), SplashScreen.class.getResourceAsStream("zennofen-splash.png"));
		lblSplash.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		lblSplash.setImage(img);
		lblSplash.setAlignment(SWT.CENTER);
		// Empty text so that only the image is drawn.
		lblSplash.setText("");

		// SWT images hold native resources that are not freed with the widget, so they are
		// disposed here.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent event) {
				if (img != null) {
					img.dispose();
				}
			}
		});
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}

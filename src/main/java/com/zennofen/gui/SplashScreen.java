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

		CLabel lblNewLabel = new CLabel(this, SWT.NONE);
		lblNewLabel.setBottomMargin(0);
		lblNewLabel.setLeftMargin(0);
		lblNewLabel.setRightMargin(0);
		lblNewLabel.setTopMargin(0);
		lblNewLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		final Image img = new Image(Display.getDefault(), SplashScreen.class.getResourceAsStream("zennofen-splash.png"));
		lblNewLabel.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		lblNewLabel.setImage(img);
		lblNewLabel.setAlignment(SWT.CENTER);
		lblNewLabel.setText("");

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

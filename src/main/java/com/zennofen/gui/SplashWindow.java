/*
 * Opens and closes the splash as a borderless, always-on-top shell. The shell is sized to the
 * splash image and centered within the main window's default bounds.
 */
package com.zennofen.gui;

import com.google.inject.Inject;
import com.zennofen.ui.ZennoFenSplash;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SplashWindow implements ZennoFenSplash {
	protected Shell shell;

	@Inject
	public SplashWindow() {
	}

	@Override
	public void open() {
		Display splashDisplay = Display.getDefault();
		// ON_TOP with NO_TRIM gives a window with no title bar or border that stays above other
		// windows.
		shell = new Shell(SWT.ON_TOP | SWT.NO_TRIM);
		GridLayout gl = new GridLayout();
		shell.setLayout(gl);
		shell.setBackground(splashDisplay.getSystemColor(SWT.COLOR_WHITE));
		SplashScreen splash = new SplashScreen(shell, SWT.NONE);
		splash.pack();

		// Packing first gives the shell its real size, which the centering below needs.
		shell.pack();

		// center splash screen
		Rectangle splashRect = shell.getBounds();

		Rectangle displayRect = MainWindow.getDefaultBounds(shell);

		// For example, bounds 1920 wide starting at x 0 and a splash 600 wide give x = 0 + (1920 -
		// 600) / 2 = 660; y is worked out the same way.
		int x = displayRect.x + (displayRect.width - splashRect.width) / 2;
		int y = displayRect.y + (displayRect.height - splashRect.height) / 2;
		shell.setLocation(x, y);

		shell.layout();
		shell.open();
	}

	@Override
	public void close() {
		// A shell that is already disposed is left alone, so close can be called more than once.
		if (shell.isDisposed()) {
			return;
		}
		shell.close();
		shell.dispose();
	}
}

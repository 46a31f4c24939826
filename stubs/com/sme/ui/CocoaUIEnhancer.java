package com.sme.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Stand-in for CocoaUIEnhancer (com.sme.ui, a macOS helper that hooks the Quit, About and Preferences items of the
 * Cocoa application menu; not served as a library). It hooks them through SWT's own system menu, which exists on
 * macOS only; elsewhere it does nothing.
 */
public class CocoaUIEnhancer {
	private final String appName;

	public CocoaUIEnhancer(String appName) {
		this.appName = appName;
	}

	public void hookApplicationMenu(Display display, Listener quitListener, Listener aboutListener,
			Listener preferencesListener) {
		Menu systemMenu = display.getSystemMenu();
		if (systemMenu == null)
			return;
		for (MenuItem item : systemMenu.getItems()) {
			switch (item.getID()) {
			case SWT.ID_QUIT -> hook(item, "Quit " + appName, quitListener);
			case SWT.ID_ABOUT -> hook(item, "About " + appName, aboutListener);
			case SWT.ID_PREFERENCES -> item.addListener(SWT.Selection, preferencesListener);
			default -> {
			}
			}
		}
	}

	private static void hook(MenuItem item, String text, Listener listener) {
		item.setText(text);
		item.addListener(SWT.Selection, listener);
	}
}

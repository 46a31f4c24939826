/*
 * Hooks the Cocoa application menu through CocoaUIEnhancer so that its quit, about and settings
 * entries run the three listeners built here. Quit closes and disposes the main shell, About opens
 * the about dialog with the current license, and Settings only shows an information message.
 */
package com.zennofen.gui;

import com.zennofen.controller.Controller;
import com.zennofen.gui.about.AboutDialog;
import com.sme.ui.CocoaUIEnhancer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class CocoaUI {

	public static void cocoaInit(final Shell shell, final Controller controller) {
		CocoaUIEnhancer enhancer = new CocoaUIEnhancer("ZENNOFEN");

		Listener exitListener = new Listener() {
			@Override
			public void handleEvent(Event e) {
				// The shell is closed first and then disposed.
				shell.close();
				shell.dispose();
			}
		};

		Listener aboutListener = new Listener() {
			@Override
			public void handleEvent(Event e) {
				// The license is read from the controller's DAO each time About is chosen, so the
				// dialog shows the current license.
				new AboutDialog(shell, controller.getLicenseDao().getLicense()).open();
			}
		};

		Listener settingsListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				MessageDialog.openInformation(shell, Messages.CocoaUi_settings_title, Messages.CocoaUi_settings_text);
			}
		};

		enhancer.hookApplicationMenu(shell.getDisplay(), exitListener, aboutListener, settingsListener);
	}
}

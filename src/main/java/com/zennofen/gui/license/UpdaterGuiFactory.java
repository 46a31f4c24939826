/*
 * An assisted-inject factory builds an UpdaterGui for a given shell, and the injector supplies the
 * other constructor arguments.
 */
package com.zennofen.gui.license;

import org.eclipse.swt.widgets.Shell;

public interface UpdaterGuiFactory {
	UpdaterGui createUpdaterGui(Shell shell);
}

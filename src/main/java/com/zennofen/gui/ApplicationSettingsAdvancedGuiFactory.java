/*
 * Creates the advanced settings dialog from the two assisted constructor arguments, parent shell
 * and style.
 */
package com.zennofen.gui;

import org.eclipse.swt.widgets.Shell;

public interface ApplicationSettingsAdvancedGuiFactory {

	ApplicationSettingsAdvancedDialog createApplicationSettingsAdvancedDialog(Shell parent, int style);
}

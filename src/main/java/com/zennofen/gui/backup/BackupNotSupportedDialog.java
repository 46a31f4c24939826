/*
 * Shows a blocking information message box over the given shell, with title and text taken from
 * Messages.
 */
package com.zennofen.gui.backup;

import com.zennofen.gui.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class BackupNotSupportedDialog {
	public static void open(Shell parent) {
		MessageDialog.openInformation(parent, Messages.BackupNotSupportedDialog_title,
				Messages.BackupNotSupportedDialog_text);
	}
}

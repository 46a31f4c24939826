/*
 * Shows an information message saying that license transfer is not supported, with no other
 * effect.
 */
package com.zennofen.gui.license;

import com.zennofen.gui.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class LicenseTransferNotSupportedDialog {
	
	public static void open(Shell parent) {
        MessageDialog.openInformation(parent,
        		Messages.LicenseTransferNotSupportedDialog_title,
        		Messages.LicenseTransferNotSupportedDialog_text
            );
	}

}

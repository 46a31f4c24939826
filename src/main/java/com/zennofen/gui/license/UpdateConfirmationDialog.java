/*
 * Shows the current, allowed and latest version strings read-only and tells the user whether an
 * update is available. Every decision compares doubles made by LicenseUtils.getVersionAsDouble.
 * When the allowed version is above the current one, the dialog adds a download row and a Cancel
 * button, and OK opens the installer URL. A further message appears when the latest version is
 * above the allowed one.
 */
package com.zennofen.gui.license;

import com.zennofen.gui.Messages;
import com.zennofen.icons.Icons;
import com.zennofen.license.LicenseUtils;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UpdateConfirmationDialog extends Dialog {

	private final String latestVersion;
	private final String allowedVersion;
	private final String currentVersion;
	private final String downloadUrl;
	/**
	 * These three doubles are computed once in the constructor, and all comparisons use them; the
	 * strings are used only for display.
	 */
	private final double allowedVersionDbl;
	private final double latestVersionDbl;
	private final double curVersionDbl;

	private Text currentVersionText;
	private Text allowedVersionText;
	private Text latestVersionText;
	
	public UpdateConfirmationDialog(Shell parentShell, String currentVersion, String allowedVersion, String latestVersion, String downloadUrl) {
		super(parentShell);
		// Null arguments become empty strings, because SWT Text.setText rejects null.
		this.currentVersion = StringUtils.defaultString(currentVersion);
		this.allowedVersion = StringUtils.defaultString(allowedVersion);
		this.latestVersion = StringUtils.defaultString(latestVersion);
		this.downloadUrl = StringUtils.defaultString(downloadUrl);
		
		// The doubles are parsed from the raw parameters, not from the defaulted fields, so a null
		// argument reaches getVersionAsDouble as null.
		this.curVersionDbl = LicenseUtils.getVersionAsDouble(currentVersion);
		this.allowedVersionDbl = LicenseUtils.getVersionAsDouble(allowedVersion);
		this.latestVersionDbl = LicenseUtils.getVersionAsDouble(latestVersion);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite.setLayout(new GridLayout(2, false));
		
		Label lblCurrentVersion = new Label(composite, SWT.NONE);
		lblCurrentVersion.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCurrentVersion.setText(Messages.UpdateConfirmationDialog_currentVersion_text);
		
		currentVersionText = new Text(composite, SWT.BORDER);
		currentVersionText.setEditable(false);
		GridData gd_currentVersionText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// The width hint on the first field sizes the value column, which the other two fields
		// share.
		gd_currentVersionText.widthHint = 100;
		currentVersionText.setLayoutData(gd_currentVersionText);
		
		Label lblAllowedVersion = new Label(composite, SWT.NONE);
		lblAllowedVersion.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAllowedVersion.setText(Messages.UpdateConfirmationDialog_allowedVersion_text);
		
		allowedVersionText = new Text(composite, SWT.BORDER);
		allowedVersionText.setEditable(false);
		allowedVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblLatestVersion = new Label(composite, SWT.NONE);
		lblLatestVersion.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLatestVersion.setAlignment(SWT.RIGHT);
		lblLatestVersion.setText(Messages.UpdateConfirmationDialog_latestVersion_text);
		
		latestVersionText = new Text(composite, SWT.BORDER);
		latestVersionText.setEditable(false);
		latestVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		currentVersionText.setText(currentVersion);
		allowedVersionText.setText(allowedVersion);
		latestVersionText.setText(latestVersion);
		
		// The message is added to the container below the two-column grid, so it spans the dialog
		// width instead of taking a grid cell.
		CLabel updateMessage = new CLabel(container, SWT.NONE);
		updateMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// For example, if current gives 1.2 and allowed gives 1.3, the download row and the
		// new-version message (naming the allowed version) are shown. If both give 1.3, the
		// no-update text is shown instead.
		if(allowedVersionDbl > curVersionDbl) {
			// The label and the URL field are appended to the grid as a fourth row, below the
			// latest version.
			Label lblDownloadLink = new Label(composite, SWT.NONE);
			lblDownloadLink.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblDownloadLink.setText("Download link:"); //TODO i18n
			lblDownloadLink.setAlignment(SWT.RIGHT);
			
			Text downloadUrlText = new Text(composite, SWT.BORDER);
			downloadUrlText.setEditable(false);
			downloadUrlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			
			downloadUrlText.setText(downloadUrl);
			
			updateMessage.setText(NLS.bind(Messages.UpdateConfirmationDialog_updateMessageNewVersion_text, allowedVersion));
		} else {
			updateMessage.setText(Messages.UpdateConfirmationDialog_updateMessageNoUpdate_text);
		}
		
		// This runs when the service offers a newer latest version than the allowed one. The empty
		// label only adds a blank line above that message.
		if(allowedVersionDbl < latestVersionDbl) {
			Label labelSpace = new Label(container, SWT.NONE);
			
			CLabel latestVersionMessage = new CLabel(container, SWT.NONE);
			latestVersionMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			latestVersionMessage.setText(Messages.UpdateConfirmationDialog_latestVersionMesssage_text);
		}
		
		return container;
	}
	
	@Override
	public void okPressed() {
		// This uses the same condition as the download row, so the URL is opened with the system's
		// associated program only when an update was offered; in every case OK then closes the
		// dialog.
		if(allowedVersionDbl > curVersionDbl) {
			Program.launch(downloadUrl);
		}	
		close();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// Cancel is offered only when there is an update to decline; otherwise OK is the only
		// button. The shell icons and title are set here as well, while the dialog is being
		// created.
		if(curVersionDbl < allowedVersionDbl) {
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
			
		} 
		
		getShell().setImages(new Image[] { Icons.zennofen_icon16, Icons.zennofen_icon32 });
		getShell().setText(Messages.UpdateConfirmationDialog_title_text);
	}
}

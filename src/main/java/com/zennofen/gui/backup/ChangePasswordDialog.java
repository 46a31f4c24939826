/*
 * Collects a new password typed twice, optionally the current password and optionally a choice to
 * reset the master key, in a JFace dialog. Constructor flags decide which widgets exist, so the
 * current-password field and the reset controls stay null when disabled. The reset controls start
 * hidden and appear only after the Advanced button is pressed. On OK the field texts are copied
 * into plain fields before the checks, so the getters still work after the widgets are disposed; a
 * mismatch or a too-short password keeps the dialog open.
 */
package com.zennofen.gui.backup;

import com.zennofen.gui.Messages;
import com.zennofen.icons.Icons;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ChangePasswordDialog extends Dialog {
	/**
	 * Minimum length in characters as counted by StringUtils.length: "abc12" (5) is rejected,
	 * "abc123" (6) passes.
	 */
	private static final int PASSWORD_MINLEN= 6;
	private Text currentPasswordField;
	private Text newPasswordField1;
	private Text newPasswordField2;
	private Button resetMasterKeyCheckbox;
	private Label resetMasterKeyLabel;
	private String currentPassword;
	private String newPassword1;
	private String newPassword2;
	private boolean resetMasterKey;
	private boolean requireOldPassword;
	private boolean enableResetMasterKey;
	
	public ChangePasswordDialog(Shell parentShell, boolean requireOldPassword,
			boolean enableResetMasterKey) {
		super(parentShell);
		this.requireOldPassword= requireOldPassword;
		this.enableResetMasterKey= enableResetMasterKey;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp= (Composite) super.createDialogArea(parent);
		GridLayout layout= (GridLayout) comp.getLayout();
		layout.numColumns= 2;
		
		// When not required, the field is never created and stays null; the listener and
		// buttonPressed check for that.
		if(requireOldPassword) {
			Label passwordLabel= new Label(comp, SWT.LEFT);
			passwordLabel.setText(Messages.ChangePasswordDialog_currentPassword_text);
			currentPasswordField= new Text(comp, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
			currentPasswordField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
		
		Label newPasswordLabel1= new Label(comp, SWT.LEFT);
		newPasswordLabel1.setText(Messages.ChangePasswordDialog_newPassword_text);
		newPasswordField1= new Text(comp, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		GridData gd_newPasswordField1= new GridData(GridData.FILL_HORIZONTAL);
		// The 200 pixel width hint sizes the second column; the other fields fill horizontally to
		// the same width.
		gd_newPasswordField1.widthHint= 200;
		newPasswordField1.setLayoutData(gd_newPasswordField1);
		
		Label newPasswordLabel2= new Label(comp, SWT.LEFT);
		newPasswordLabel2.setText(Messages.ChangePasswordDialog_confirmNewPassword_text);
		newPasswordField2= new Text(comp, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		newPasswordField2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		if(enableResetMasterKey) {
			resetMasterKeyLabel= new Label(comp, SWT.LEFT);
			resetMasterKeyLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			resetMasterKeyLabel.setText(Messages.ChangePasswordDialog_resetMasterKey_text);
			// Hidden until Advanced is pressed; hidden controls still take their grid cells, so
			// the layout does not shift when they appear.
			resetMasterKeyLabel.setVisible(false);
			
			resetMasterKeyCheckbox= new Button(comp, SWT.CHECK);
			resetMasterKeyCheckbox.setVisible(false);
			resetMasterKeyCheckbox.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// Unticking restores the current-password field, if it exists.
					if(!resetMasterKeyCheckbox.getSelection()) {
						if(null != currentPasswordField)
							currentPasswordField.setEnabled(true);
						return;
					}
					// Ticking asks for confirmation: No reverts the tick, Yes disables the
					// current-password field.
					boolean result= MessageDialog.openQuestion(getShell(),
							Messages.ChangePasswordDialog_resetMasterKeyConfirm_title,
							Messages.ChangePasswordDialog_resetMasterKeyConfirm_text);
					if(!result)
						resetMasterKeyCheckbox.setSelection(false);
					else if(null != currentPasswordField)
						currentPasswordField.setEnabled(false);
				}
			});
		}
		
		getShell().setImages(new Image[] {Icons.zennofen_icon16, Icons.zennofen_icon32});
		getShell().setText(Messages.ChangePasswordDialog_title);
		
		return comp;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Default OK button.
		super.createButtonsForButtonBar(parent);
		// Advanced button.
		Button okButton= getButton(IDialogConstants.OK_ID);
		// Advanced uses DETAILS_ID and is not a default button; moving it above OK in the child
		// order places it before OK in the button bar.
		Button advancedButton= createButton(parent, IDialogConstants.DETAILS_ID,
				Messages.BtnAdvanced_text, false);
		advancedButton.moveAbove(okButton);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// Cancel falls through to super.buttonPressed, which cancels and closes the dialog.
		if(buttonId == IDialogConstants.CANCEL_ID) {
			// Nothing to do.
		}
		else if(buttonId == IDialogConstants.DETAILS_ID) {
			// Details only reveals the reset controls; super.buttonPressed ignores this id, so the
			// dialog stays open.
			if(enableResetMasterKey) {
				resetMasterKeyLabel.setVisible(true);
				resetMasterKeyCheckbox.setVisible(true);
			}
		}
		else if(buttonId == IDialogConstants.OK_ID) {
			// currentPassword stays null when no current-password field was created.
			if(null != currentPasswordField)
				currentPassword= currentPasswordField.getText();
			newPassword1= newPasswordField1.getText();
			newPassword2= newPasswordField2.getText();
			if(resetMasterKeyCheckbox != null)
				resetMasterKey= resetMasterKeyCheckbox.getSelection();
			// A null result means the two entries differ; the error box is shown and returning
			// here keeps the dialog open.
			if(getNewPassword() == null) {
				MessageDialog.openError(getShell(),
						Messages.ChangePasswordDialog_newPasswordMismatch_title,
						Messages.ChangePasswordDialog_newPasswordMismatch_text);
				return;
			}
			// Matching entries can still be too short, e.g. "abc12" twice gives length 5 < 6 and a
			// warning; two empty entries give 0 and are rejected too.
			if(StringUtils.length(getNewPassword()) < PASSWORD_MINLEN) {
				MessageDialog.openWarning(getShell(),
						Messages.ChangePasswordDialog_passwordLenError_title,
						Messages.ChangePasswordDialog_passwordLenError_text);
				return;
			}
		}
		// Reached for Cancel, Details, or an OK that passed both checks, which super maps to
		// okPressed and closes.
		super.buttonPressed(buttonId);
	}

	public String getCurrentPassword() {
		return currentPassword;
	}
	
	/**
	 * Computed on each call from the stored texts, so it returns null while entries differ; before
	 * OK both are null, StringUtils.equals treats them as equal, and the result is null.
	 */
	public String getNewPassword() {
		if(StringUtils.equals(newPassword1, newPassword2))
			return newPassword1;
		else
			return null;
	}

	/**
	 * False unless the reset controls exist and were ticked when OK was pressed.
	 */
	public boolean isResetMasterKey() {
		return resetMasterKey;
	}
}

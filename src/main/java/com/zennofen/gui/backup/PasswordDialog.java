/*
 * Asks for a single password in a JFace dialog, below a forgot-password help text and a link that
 * opens the reset URL with the system's default program. The entered text is copied into a field
 * on any button press, OK or Cancel alike, so getPassword returns it even after a cancel and only
 * the dialog's return code tells the two apart.
 */
package com.zennofen.gui.backup;

import com.zennofen.gui.Messages;
import com.zennofen.icons.Icons;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PasswordDialog extends Dialog {
	private Text passwordField;
	private String password;
	
	public PasswordDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp= (Composite) super.createDialogArea(parent);
		GridLayout layout= (GridLayout) comp.getLayout();
		layout.numColumns= 2;

		CLabel forgotPasswordHelpLabel= new CLabel(comp, SWT.NULL);
		forgotPasswordHelpLabel.setText(Messages.PasswordDialog_forgotPasswordHelp_text);
		GridData gridData= new GridData(SWT.FILL, SWT.FILL, true, false);
		// The help text and the link each span both columns, leaving the label and field to share
		// the bottom row.
		gridData.horizontalSpan= 2;
		forgotPasswordHelpLabel.setLayoutData(gridData);
		Link resetPasswordLink= new Link(comp, SWT.NONE);
		resetPasswordLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Launches the URL from Messages rather than the anchor's href; the visible link
				// text comes from a separate message.
				Program.launch(Messages.PasswordDialog_forgotPasswordUrl_text);
			}
		});
		resetPasswordLink.setText(" <a href=\"" +
				Messages.PasswordDialog_forgotPasswordUrl_text + "\">" +
				Messages.PasswordDialog_forgotPasswordLink_text + "</a>");
		gridData= new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan= 2;
		resetPasswordLink.setLayoutData(gridData);

		Label passwordLabel= new Label(comp, SWT.RIGHT);
		passwordLabel.setText(Messages.UsernamePasswordDialog_passwordLabel_text);
		passwordField= new Text(comp, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		GridData gd_passwordField= new GridData(GridData.FILL_HORIZONTAL);
		gd_passwordField.widthHint= 200;
		passwordField.setLayoutData(gd_passwordField);
		// Asks for focus on the password field so typing can start as soon as the dialog shows.
		passwordField.setFocus();
		
		getShell().setImages(new Image[] {Icons.zennofen_icon16, Icons.zennofen_icon32});
		
		return comp;
	}
	
	/**
	 * Keeps the standard OK and Cancel buttons unchanged.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Default OK button.
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Read before super.buttonPressed because OK and Cancel close the dialog and dispose the
		// text field.
		password= passwordField.getText();
		super.buttonPressed(buttonId);
	}
	
	/**
	 * Null until a button has been pressed.
	 */
	public String getPassword() {
		return password;
	}
}

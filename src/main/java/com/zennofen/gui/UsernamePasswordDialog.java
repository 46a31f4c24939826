/*
 * Modal JFace dialog that asks for a database server's host, port, username and password. Host and
 * port can be set before opening to prefill the form, while username and password always start
 * empty. Every button press copies all four fields into plain strings and an int before the dialog
 * closes, so the getters still work after the widgets are disposed.
 */
package com.zennofen.gui;

import com.zennofen.database.DerbyDatabase;
import com.zennofen.icons.Icons;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class UsernamePasswordDialog extends Dialog {
	private Text hostField;
	private Spinner portField;
	private Text usernameField;
	private Text passwordField;
	private String host = "";
	/**
	 * Defaults to the Derby port until setPort is called.
	 */
	private int port = DerbyDatabase.DEFAULT_PORT;
	private String user = "";
	private String password = "";

	public UsernamePasswordDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);
		// The default JFace dialog area uses a GridLayout, so the cast holds; two columns pair
		// each label with its field.
		GridLayout layout = (GridLayout) comp.getLayout();
		layout.numColumns = 2;

		Label serverLabel = new Label(comp, SWT.RIGHT);
		serverLabel.setText(Messages.UsernamePasswordDialog_serverLabel_text);
		hostField = new Text(comp, SWT.BORDER | SWT.SINGLE);
		GridData gd_hostField = new GridData(GridData.FILL_HORIZONTAL);
		gd_hostField.widthHint = 200;
		hostField.setLayoutData(gd_hostField);
		// Only the host is prefilled; the username and password fields start empty.
		hostField.setText(host);

		Label portLabel = new Label(comp, SWT.RIGHT);
		portLabel.setText(Messages.UsernamePasswordDialog_portLabel_text);
		portField = new Spinner(comp, SWT.BORDER);
		// Arguments are selection, minimum 1, maximum 65535, no decimal digits, step 1 and page
		// step 100, which covers the TCP port range.
		portField.setValues(port, 1, 65535, 0, 1, 100);
		portField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label usernameLabel = new Label(comp, SWT.RIGHT);
		usernameLabel.setText(Messages.UsernamePasswordDialog_usernameLabel_text);
		usernameField = new Text(comp, SWT.BORDER | SWT.SINGLE);
		usernameField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label passwordLabel = new Label(comp, SWT.RIGHT);
		passwordLabel.setText(Messages.UsernamePasswordDialog_passwordLabel_text);
		passwordField = new Text(comp, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		passwordField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Sets the window icons in two sizes and the title.
		getShell().setImages(new Image[] { Icons.zennofen_icon16, Icons.zennofen_icon32 });
		getShell().setText(Messages.UsernamePasswordDialog_title);

		// Focus starts in the username field, since host and port are usually prefilled.
		usernameField.setFocus();
		return comp;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Keeps the standard OK and Cancel buttons from Dialog.
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Runs for any button, Cancel included, so callers must check the return code of open
		// before using these values.
		host = hostField.getText();
		port = portField.getSelection();
		user = usernameField.getText();
		password = passwordField.getText();
		super.buttonPressed(buttonId);
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Has an effect on the form only when called before open, because the field is read while the
	 * dialog area is built.
	 */
	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}

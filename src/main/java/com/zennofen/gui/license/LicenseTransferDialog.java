/*
 * Collects and checks the data for a license transfer: a contact name, a confirmed email address,
 * a new transfer password and, when the remote master key is password-protected, the current
 * password. open first fetches the remote master key, because createDialogArea reads it to decide
 * whether to show the current-password field. On OK, buttonPressed runs the checks in order and
 * stops at the first failure with a warning, leaving the dialog open. Only after every check
 * passes do the getters hold the accepted values, which callers read once the dialog returns.
 */
package com.zennofen.gui.license;

import com.google.inject.Injector;
import com.zennofen.dao.LicenseDao;
import com.zennofen.domain.License;
import com.zennofen.domain.MasterKey;
import com.zennofen.gui.AutoPackingDialog;
import com.zennofen.gui.Messages;
import com.zennofen.icons.Icons;
import com.zennofen.service.BackupService;
import com.zennofen.service.LicenseTransferService;

import jakarta.xml.ws.WebServiceException;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LicenseTransferDialog extends AutoPackingDialog {
	
	/**
	 * Shortest accepted transfer password, counted in characters: a 5-character password gets the
	 * length warning and a 6-character one passes.
	 */
	private static final int TRANSFER_PASSWORD_MINLEN = 6;
	
	/**
	 * Source of BackupService, LicenseDao and LicenseTransferService instances, each looked up at
	 * the point where it is needed.
	 */
	private Injector injector;
	private Text nameText;
	private Text emailText;
	private Text emailConfirmText;
	private Text passwordText;
	private Text passwordConfirmText;
	/**
	 * Stays null when the master key has no password; buttonPressed takes null to mean the current
	 * password is empty.
	 */
	private Text currentPasswordText;
	
	/**
	 * Set by open before the dialog area is built; it is null if the fetch returned nothing.
	 */
	private MasterKey masterKey;

	/**
	 * Written step by step during buttonPressed, so after a failed check some of these may already
	 * hold the new input.
	 */
	private String name;
	private String email;
	private String currentPassword;
	private String password;

	public LicenseTransferDialog(Shell parentShell, Injector injector) {
		super(parentShell);
		this.injector = injector;
	}
	
	@Override
	public int open() {
		try {
			// Runs the fetch on a separate thread with cancel enabled, so the UI stays responsive;
			// any failure is wrapped so that run rethrows it here.
			new ProgressMonitorDialog(null).run(true, true,  new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
					try {
						BackupService srv = injector.getInstance(BackupService.class);
						masterKey = srv.getRemoteMasterKey();
					} catch (Exception e) {
						throw new InvocationTargetException(e);
					}
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			// A failed fetch never shows the dialog; the cause is rethrown as an unchecked
			// WebServiceException for the caller to handle.
			close();
			throw new WebServiceException(e.getCause());
		}
		return super.open();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		// A missing master key counts as having no password, just like a key that accepts the
		// empty string; in both cases the current-password row is left out.
		boolean isEmptyPassword = null == masterKey || masterKey.verifyPassword("");
		
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		composite.setLayout(new GridLayout(1, false));

		Label lblHeader = new Label(composite, SWT.NONE);
		lblHeader.setText(Messages.LicenseTransferDialog_explanation_text);

		Composite composite_1 = new Composite(container, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite_1.setLayout(new GridLayout(2, false));

		Label lblOrg = new Label(composite_1, SWT.NONE);
		lblOrg.setText(Messages.LicenseTransferDialog_organization_text);

		Text organization = new Text(composite_1, SWT.BORDER);
		organization.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// The organization field only displays the stored license holder's name and is disabled,
		// so its content is never read back.
		License lic = injector.getInstance(LicenseDao.class).getLicense();
		if (null != lic) {
			organization.setText(lic.getName());
		}
		organization.setEnabled(false);
		
		Label lblName = new Label(composite_1, SWT.NONE);
		lblName.setText(Messages.Domain_LicenseTransfer_name_text);

		nameText = new Text(composite_1, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblEmail = new Label(composite_1, SWT.NONE);
		lblEmail.setText(Messages.Domain_LicenseTransfer_email_text);

		emailText = new Text(composite_1, SWT.BORDER);
		emailText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblEmailConfirm = new Label(composite_1, SWT.NONE);
		lblEmailConfirm.setText(Messages.LicenseTransferDialog_confirmEmail_text);

		emailConfirmText = new Text(composite_1, SWT.BORDER);
		emailConfirmText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// The row sits between the email confirmation and the new password, and is added only for
		// a protected key; each row adds one label and one field, so the two-column grid stays
		// paired.
		if (!isEmptyPassword) {
		
			Label lblCurPwd = new Label(composite_1, SWT.NONE);
			lblCurPwd.setText(Messages.ChangePasswordDialog_currentPassword_text);
			currentPasswordText = new Text(composite_1, SWT.BORDER | SWT.PASSWORD);
			currentPasswordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			
		}

		Label lblPwd = new Label(composite_1, SWT.NONE);
		lblPwd.setText(Messages.ChangePasswordDialog_newPassword_text);
		passwordText = new Text(composite_1, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblPwdConfirm = new Label(composite_1, SWT.NONE);
		lblPwdConfirm.setText(Messages.ChangePasswordDialog_confirmNewPassword_text);

		passwordConfirmText = new Text(composite_1, SWT.BORDER | SWT.PASSWORD);
		passwordConfirmText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		getShell().setImages(new Image[] { Icons.zennofen_icon16, Icons.zennofen_icon32 });
		getShell().setText(Messages.SettingsComposite_licenseTransfer_text);
		
		
		return container;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		
		// Cancel closes without any checks and leaves the getters at their previous values.
		if (IDialogConstants.CANCEL_ID == buttonId) {
			super.buttonPressed(buttonId);
			return;
		}
		
		String email1 = emailText.getText();
		String email2 = emailConfirmText.getText();
		// Both addresses are trimmed before comparing, so " a@b " and "a@b" match; the address
		// that is stored is the trimmed first entry.
		if (!StringUtils.equals(email1.trim(), email2.trim())) {
			MessageDialog.openWarning(getShell(), Messages.LicenseTransferDialog_emailAddressMismatch_title, Messages.LicenseTransferDialog_emailAddressMismatch_text);
			return;
		}
		this.email = StringUtils.trimToEmpty(email1);
		// Only a coarse shape check, requiring something, an at sign, then something: "x@y" passes
		// and "x@" fails. The server check below is stricter.
		if (!this.email.matches(".+@.+")) {
			MessageDialog.openWarning(getShell(), Messages.LicenseTransferDialog_emailAddressFormatError_title, Messages.LicenseTransferDialog_emailAddressFormatError_text);
			return;
		}
		// Carries the result out of the worker thread. It starts as true, so if the remote check
		// throws or is interrupted, only a stack trace is printed and the checks go on as if the
		// address were valid.
		final AtomicReference<Boolean> emailValid = new AtomicReference<Boolean>(true);
		try {
			// The second argument is false, so this run cannot be cancelled: the remote check
			// either completes or fails.
			new ProgressMonitorDialog(null).run(true, false,  new IRunnableWithProgress() {
				public void run(IProgressMonitor iProgressMonitor) throws InvocationTargetException, InterruptedException {
					LicenseTransferService licenseTransferService = injector.getInstance(LicenseTransferService.class);
					emailValid.set( licenseTransferService.validateEmailAddress(email) );
				}
			});
		} catch (InvocationTargetException | InterruptedException ignored) {
			ignored.printStackTrace();
		}
		if (!emailValid.get()) {
			MessageDialog.openWarning(getShell(), Messages.LicenseTransferDialog_emailAddressFormatError_title, Messages.LicenseTransferDialog_emailAddressFormatError_text);
			return;
		}
		
		String password1 = passwordText.getText();
		String password2 = passwordConfirmText.getText();
		// Unlike the email addresses, the passwords are compared without trimming.
		if (!StringUtils.equals(password1, password2)) {
			MessageDialog.openWarning(getShell(), Messages.ChangePasswordDialog_newPasswordMismatch_title, Messages.ChangePasswordDialog_newPasswordMismatch_text);
			return;
		}
		// No current-password field means the key accepted the empty string, so the empty string
		// is reported.
		if (null != currentPasswordText) {
			currentPassword = currentPasswordText.getText();
		} else {
			currentPassword = "";
		}
		this.password = password1;
		
		this.name = nameText.getText();
		// A name made only of whitespace counts as blank.
		if (StringUtils.isBlank(name)) {
			MessageDialog.openWarning(getShell(), Messages.LicenseTransferDialog_nameEmptyError_title, Messages.LicenseTransferDialog_nameEmptyError_text);
			return;
		}
		// The length check runs after the mismatch and name checks, so two matching 4-character
		// entries with a name filled in get the length warning.
		if (StringUtils.length(this.password) < TRANSFER_PASSWORD_MINLEN) {
			MessageDialog.openWarning(getShell(), Messages.LicenseTransferDialog_passwordLenError_title, Messages.LicenseTransferDialog_passwordLenError_text);
			return;
		}
		
		// OK reaches the superclass only after every check has passed.
		super.buttonPressed(buttonId);

	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getCurrentPassword() {
		return currentPassword;
	}
}

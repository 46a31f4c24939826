/*
 * Provides the user-key field of the registration dialog and the registration sequence behind it.
 * registerProduct fetches the license for the entered key from the update server, checks its
 * signature and that it is not a client license, and stores it. It then asks the server whether a
 * license transfer is pending; if one is, it prompts for a transfer key and the master-key
 * password and imports the transferred snapshot. isRestartRequired combines the constructor flag
 * with whether that import succeeded.
 */
package com.zennofen.gui.license;

import com.google.inject.Injector;
import com.zennofen.dao.LicenseDao;
import com.zennofen.domain.License;
import com.zennofen.domain.LicenseTransfer;
import com.zennofen.gui.Messages;
import com.zennofen.gui.backup.PasswordDialog;
import com.zennofen.license.LicenseManager;
import com.zennofen.license.update.ZennofenWsClient;
import com.zennofen.license.update.Updater;
import com.zennofen.service.LicenseTransferService;
import com.zennofen.service.UpdateService;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RegisterComposite extends Composite {
	/**
	 * The user-key input, pre-filled from any stored license.
	 */
	private Text text;
	private Logger log = LoggerFactory.getLogger(RegisterComposite.class);
	private final LicenseDao licenseDao;
	private final UpdateService updateService;
	/**
	 * If true, an activation message is shown at the end of a successful registration.
	 */
	private final boolean restartRequired;
	/**
	 * Whether a license that is already stored may be replaced.
	 */
	private final boolean overwrite;
	private final ZennofenWsClient wsClient;
	private final Injector injector;
	/**
	 * Set only when a snapshot import reports success; reset before each transfer check.
	 */
	private boolean snapshotImported = false;

	public RegisterComposite(Composite parent, int style, LicenseDao licenseDao, UpdateService updateService, ZennofenWsClient wsClient, Injector injector, boolean restartRequired, boolean overwrite) {

		super(parent, style);

		this.licenseDao = licenseDao;
		this.updateService = updateService;
		this.wsClient = wsClient;
		this.injector = injector;
		this.restartRequired = restartRequired;
		this.overwrite = overwrite;

		setLayout(new GridLayout(1, false));

		Composite composite_1 = new Composite(this, SWT.NONE);
		composite_1.setLayout(new GridLayout(1, false));
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		Label lblPleaseFillIn = new Label(composite_1, SWT.NONE);
		lblPleaseFillIn.setText(Messages.RegisterComposite_PleaseFillIn_text);
		lblPleaseFillIn.setBounds(0, 0, 68, 17);

		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite.setLayout(new GridLayout(2, false));

		Label lblKey = new Label(composite, SWT.NONE);
		lblKey.setText(Messages.RegisterComposite_Key_text);

		text = new Text(composite, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		License lic = licenseDao.getLicense();
		if (lic != null) {
			text.setText(lic.getUserKey());
		}

	}

	/**
	 * The empty override turns off SWT's check against subclassing widgets.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * Returns true once the license has been fetched, verified and stored, and any offered
	 * transfer was finished or declined. Returns false on any refusal, error or interruption,
	 * after showing the reason where there is one.
	 */
	public boolean registerProduct() {

		final String userKey = text.getText().trim();

		final AtomicReference<License> licenseRef = new AtomicReference<>();

		// Without overwrite, an existing license stops registration before any server call.
		if (!overwrite && licenseDao.getLicense() != null) {
			MessageDialog.openError(this.getShell(), Messages.RegisterComposite_ExistingLicense_title, Messages.RegisterComposite_ExistingLicense_text);
			return false;
		}

		try {
            /*
             * Fetch the license for the entered user key from the server
             */
			new ProgressMonitorDialog(this.getShell()).run(true, true,  new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
					try {
						Updater updater = wsClient.getUpdater();
						String licenseStr = updater.getLicenseByUserKey(userKey, updateService.getMetaData().toJson());
						// An empty answer means the server knows no license for this key; the
						// IllegalArgumentException later selects the invalid-key message instead
						// of the connection one.
						if (StringUtils.isEmpty(licenseStr)) {
							throw new IllegalArgumentException("Invalid user key");
						}
						licenseRef.set( LicenseManager.fromJson(licenseStr) );
					} catch (Exception e) {
						throw new InvocationTargetException(e);
					}
				}
			});

			License license = licenseRef.get();

			if (license == null) {
				throw new IllegalArgumentException("Invalid user key");
			}

			// A license that fails its signature check is never stored.
			if (!license.verify()) {
				MessageDialog.openError(this.getShell(), Messages.LicenseDialog_invalidLicense_title, Messages.LicenseDialog_invalidLicense_text);
				return false;
			}

			// A license that carries a server serial belongs to a client installation and is
			// refused here.
			if (StringUtils.isNotBlank(license.getServerSerial())) {
				MessageDialog.openError(this.getShell(), Messages.LicenseDialog_clientLicense_title, Messages.LicenseDialog_clientLicense_text);
				return false;
			}

			// After the guard at the top this normally holds. The license is saved before the
			// transfer query, so a later non-argument failure sends control to the catch below,
			// which removes it again.
			if (overwrite || licenseDao.getLicense() == null) {
				licenseDao.merge(license);
			}

			final AtomicBoolean hasLicenseTransfer = new AtomicBoolean(false);
			new ProgressMonitorDialog(this.getShell()).run(true, true,  new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
					try {
						Updater updater = wsClient.getUpdater();
						updater.getLicense(license.toJson(), updateService.getMetaData().toJson());
						hasLicenseTransfer.set( wsClient.getRemoteBackupService().hasLicenseTransfer(license.toJson(), updateService.getMetaData().toJson()) );
					} catch (Exception e) {
						throw new InvocationTargetException(e);
					}
				}
			});

			snapshotImported = false;
            
            if (hasLicenseTransfer.get()) {
				// Loops until a transfer is imported or the transfer-key prompt is cancelled; the
				// same InputDialog is reopened on each pass.
				boolean retryRetrieveTransferKey = true;
				InputDialog dlg = new InputDialog(getShell(), Messages.RegisterComposite_TransferKey_title, Messages.RegisterComposite_TransferKey_text, "", null);
				while (retryRetrieveTransferKey) {
					if (IDialogConstants.OK_ID == dlg.open()) {
						String transfer = null;
						try {
							transfer = wsClient.getRemoteBackupService().getLicenseTransfer(license.toJson(), updateService.getMetaData().toJson(), StringUtils.trimToEmpty(dlg.getValue()));
						} catch (Exception e) {
							// A remote failure leaves the loop through the outer catch, which
							// shows the connection error and removes the license just stored,
							// unless the cause is an IllegalArgumentException.
							throw new InvocationTargetException(e);
						}
						// A blank reply means the key was not accepted, and the user is asked
						// again.
						if (StringUtils.isBlank(transfer)) {
							MessageDialog.openError(this.getShell(), Messages.RegisterComposite_InvalidTransferKey_title, Messages.RegisterComposite_InvalidTransferKey_text);
							continue;
						}
						LicenseTransfer transferObj = null;
						try {
							// Parse errors are swallowed and then handled like a blank reply.
							transferObj = License.getGsonCompact().fromJson(transfer, LicenseTransfer.class);
						} catch (Exception ignored) {
						}
						if (null == transferObj) {
							MessageDialog.openError(this.getShell(), Messages.RegisterComposite_InvalidTransferKey_title, Messages.RegisterComposite_InvalidTransferKey_text);
							continue;
						}
						
						PasswordDialog passwordDlg = new PasswordDialog(this.getShell());
						// Repeats until the password matches the transferred master key or the
						// dialog is cancelled; a match runs the import and leaves this inner loop.
						while (IDialogConstants.OK_ID == passwordDlg.open()) {
							if (transferObj.getMasterKey().verifyPassword(passwordDlg.getPassword())) {
								LicenseTransferService transferService = injector.getInstance(LicenseTransferService.class);
								snapshotImported = transferService.importSnapshot(transferObj, passwordDlg.getPassword());	
								break;
							}
							MessageDialog.openError(this.getShell(), Messages.SnapshotComposite_invalidPassword_title, Messages.SnapshotComposite_invalidPassword_title);
						}
						// If the password dialog was cancelled or the import returned false, the
						// transfer-key prompt opens again.
						if (snapshotImported) {
							MessageDialog.openInformation(this.getShell(), Messages.SnapshotComposite_restoreCompleted_title, Messages.SnapshotComposite_restoreCompleted_text);
							retryRetrieveTransferKey = false;
						}
						continue;
						
					}
					// Reached only when the transfer-key prompt is cancelled; registration still
					// counts as successful.
					retryRetrieveTransferKey = false;
				}
			}

			if (restartRequired) {
				MessageDialog.openInformation(this.getShell(), Messages.LicenseDialog_licenseActivated_title, Messages.LicenseDialog_licenseActivated_text);
			}

			return true;

		} catch (InvocationTargetException e) {
			log.error("Cannot register product using user key", e.getCause()); //$NON-NLS-1$
			
			// getTargetException is the wrapped cause; an IllegalArgumentException from the fetch
			// step means the key was rejected.
			if (e.getTargetException() instanceof IllegalArgumentException) {
				MessageDialog.openError(this.getShell(), Messages.RegisterComposite_InvalidUserKey_title, Messages.RegisterComposite_InvalidUserKey_text);
			} else {
				MessageDialog.openError(this.getShell(), Messages.RegisterComposite_ConnectionProblem_title, Messages.RegisterComposite_ConnectionProblem_text);
				// Any other failure may come after the merge, so the stored license is removed; if
				// that removal fails, it is only logged.
				try { 
					// remove license that may have been saved into db
					License remove = licenseDao.getLicense();
					if (null != remove) licenseDao.removeGeneric(remove);
				} catch (Exception e1) {
					log.error("Unable to remove license. Don't care.", e1); //$NON-NLS-1$
				}
			}

		} catch (InterruptedException e) {
			// An interrupted progress run counts as a plain refusal, with no message.
			return false;
		}

		return false;
	}
	
	/**
	 * True if the caller required a restart or a snapshot was imported in the last transfer check.
	 */
	public boolean isRestartRequired() {
		return restartRequired || snapshotImported;
	}

}

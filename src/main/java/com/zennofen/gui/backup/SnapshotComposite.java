/*
 * Shows the locally known backup snapshots in a sortable table, with buttons to write a local
 * backup file, encrypt and upload a snapshot, restore, delete, import the server's snapshot list
 * and change the master key password. Each slow BackupService call runs inside a forked,
 * non-cancelable ProgressMonitorDialog. Failures come back wrapped in InvocationTargetException
 * and become error or information dialogs. Upload, remote restore and password change first pass
 * isValidLicense; upload and remote restore then get the master key through
 * getMasterKeyAndSetPassword, which also gives the password to the service. Every action ends with
 * refresh(false), and the listInitialized flag lets refresh(true) import the server list
 * automatically until one import succeeds.
 */
package com.zennofen.gui.backup;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zennofen.controller.Controller;
import com.zennofen.dao.LicenseDao;
import com.zennofen.dao.SnapshotDao;
import com.zennofen.domain.License;
import com.zennofen.domain.MasterKey;
import com.zennofen.domain.Snapshot;
import com.zennofen.domain.SnapshotStatus;
import com.zennofen.domain.Snapshot_;
import com.zennofen.gui.FileDialogDelegator;
import com.zennofen.gui.GuiUtils;
import com.zennofen.gui.MainWindow;
import com.zennofen.gui.MainWindowComponent;
import com.zennofen.gui.Messages;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.license.FeatureManager;
import com.zennofen.listprovider.DomainObjectListProvider;
import com.zennofen.service.BackupService;
import com.zennofen.service.SupportService;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the content pane on the right side of the main application window; it
 * displays the <quote>View Snapshots</quote> window content.
 *
 * @see Snapshot "Snapshot domain"
 */
public final class SnapshotComposite extends MainWindowComponent {
    /**
     * Background-task failures are logged here before a dialog is shown, usually with the wrapped
     * cause instead of the InvocationTargetException itself.
     */
    private static final Logger log = LoggerFactory.getLogger(SnapshotComposite.class);

    private final Controller controller;
    private final FeatureManager featureManager;
    /**
     * Read once in the constructor through the controller's LicenseDao. isValidLicense and the
     * import button check this copy, while refresh(boolean) reads a fresh license from licenseDao
     * each time.
     */
    private final License license;
    private final LicenseDao licenseDao;
    private final SnapshotDao snapshotDao;
    /**
     * Assigned in createContents. The action listeners and setButtonState read the selected
     * snapshot from it, so it must exist before any button is clicked.
     */
    private DomainObjectTableViewer<Snapshot> viewer;
    /**
     * These three buttons act on one selected snapshot, and setButtonState enables or disables
     * them together. The create, import and change-password buttons are kept only as locals
     * because their state never changes.
     */
    private Button btnUpload;
    private Button btnRestore;
    private Button btnDeleteBackup;
    /**
     * Set to true only inside importBackupList, after importSnapshotList returns without throwing.
     * While it stays false, every refresh(true) tries the import again where online backup is
     * allowed. It is never reset.
     */
    private boolean listInitialized = false;

    /**
     * Constructor
     *
     * @param c      A GUI-related {@link Controller} instance
     * @param parent the parent in the hierarchy of SWT graphic components
     * @param style  the (very few) SWT styles applying to this component
     */
    @AssistedInject
    private SnapshotComposite(final Controller c, final FeatureManager featureManager, final LicenseDao licenseDao,
            final SnapshotDao snapshotDao, @Assisted final Composite parent, @Assisted final int style) {
        // The first four parameters are injected by Guice. parent and style are the @Assisted
        // values a caller passes to SnapshotCompositeGuiFactory.createSnapshotComposite, because
        // the constructor is private.
        super(parent, style);

        this.controller = c;
        this.featureManager = featureManager;
        this.licenseDao = licenseDao;
        this.snapshotDao = snapshotDao;
        // This license is fetched through the controller's DAO, not through the injected
        // licenseDao, and it is not fetched again later.
        this.license = controller.getLicenseDao().getLicense();

        setLayout(new GridLayout(1, false));

        // Runs after every field is assigned, so code reached from here can use controller, the
        // DAOs and license.
        createComponent();
    }

    /**
     * Refreshes the list of snapshots.
     *
     * @param doImportBackupList if true, import the snapshot list from the
     *                           server if necessary
     */
    private void refresh(final boolean doImportBackupList) {
        // The table is reloaded first, so it shows current local data even when no server import
        // follows.
        viewer.refresh();
        // The server import is tried only when the caller asks for it and no import has succeeded
        // yet. Action handlers pass false so that importBackupList, which itself ends in
        // refresh(false), cannot call itself again.
        if (doImportBackupList && !listInitialized) {
            final License license = licenseDao.getLicense();
            // The license is read again here, so a license change made since construction affects
            // the automatic import.
            if (BackupService.isOnlineBackupAllowed(license)) {
                importBackupList();
            }
        }
    }

    /**
     * The public refresh is the one path that may trigger the automatic server import.
     */
    @Override
    public void refresh() {
        refresh(true);
    }

    /**
     * SWT's default checkSubclass throws for subclasses of its widgets defined outside SWT. The
     * empty override allows this class to extend a Composite.
     */
    @Override
    protected void checkSubclass() {
    }

    /**
     * Display progress monitor dialog while getting the master key from the server.
     * If the master key does not exists, generate one and prompt user for
     * password. If an error happens, display an error dialog and return null.
     * If the password is not the correct master key password, prompt the user
     * for it; if the entered one is wrong too, display an error and return null.
     */
    public MasterKey getMasterKeyAndSetPassword(final BackupService srv) {

        // The background runnable can capture only effectively final locals and runs on another
        // thread. It returns the key through this holder, which stays null if the server has no
        // key.
        final AtomicReference<MasterKey> masterKeyRef = new AtomicReference<>(null);

        // get the encrypted master key from the server
        try {
            // With fork set to true the runnable runs off the UI thread while this call blocks the
            // caller until it ends. With cancelable set to false the user cannot stop it.
            new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
                    try {
                        masterKeyRef.set(srv.getRemoteMasterKey());
                    } catch (final Exception e) {
                        // run may throw only InvocationTargetException or InterruptedException, so
                        // any service failure is wrapped. The catch below unwraps it for logging.
                        throw new InvocationTargetException(e);
                    }
                }
            });
        } catch (InvocationTargetException | InterruptedException e) {
            log.error("Cannot get master key", e.getCause());
            MessageDialog.openError(getShell(), Messages.SnapshotComposite_masterKeyCommunicationProblem_title,
                    Messages.SnapshotComposite_masterKeyCommunicationProblem_text);
            return null;
        }

        // This is the password to try first. It stays empty when the server already holds a key,
        // and it becomes the newly chosen password when a key is created below.
        String password = "";
        if (null == masterKeyRef.get()) {
            log.info("Generating key");
            // generate the master key and save it on server
            final ChangePasswordDialog dlg = new ChangePasswordDialog(getShell(), false, false);
            final int result = dlg.open();
            if (Window.OK != result) {
                return null;
            }
            final String newPassword;
            // newPassword is a separate final copy so the runnable below can capture it while
            // password stays assignable.
            password = newPassword = dlg.getNewPassword();

            try {
                new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
                    @Override
                    public void run(final IProgressMonitor monitor)
                            throws InvocationTargetException, InterruptedException {
                        monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
                        try {
                            // resetMasterKeyPassword creates and stores the key under the new
                            // password. Its result replaces the null in the holder, so the code
                            // after this block always works on a non-null key.
                            final MasterKey newMasterKey = srv.resetMasterKeyPassword(newPassword);
                            masterKeyRef.set(newMasterKey);
                            monitor.done();
                        } catch (final Exception e) {
                            throw new InvocationTargetException(e);
                        }
                    }
                });
            } catch (InvocationTargetException | InterruptedException e) {
                log.error("Couldn't save master key on server", e.getCause());
                MessageDialog.openError(getShell(), Messages.SnapshotComposite_masterKeyCommunicationProblem_title,
                        Messages.SnapshotComposite_masterKeyCommunicationProblem_text);
                return null;
            }
        }

        final MasterKey masterKey = masterKeyRef.get();
        // For an existing key this tests the empty password. For a key just created, it tests the
        // password the user entered, and if that verifies no further prompt is shown.
        final boolean passwordValid = masterKey.verifyPassword(password);
        // A key that opens with an empty password is refused. The user is sent straight into
        // changePassword with the known empty password, so that dialog does not ask for the
        // current one. null is returned so the caller stops.
        if (passwordValid && StringUtils.isEmpty(password)) {
            MessageDialog.openError(getShell(), Messages.SnapshotComposite_emptyPasswordForbidden_title,
                    Messages.SnapshotComposite_emptyPasswordForbidden_text);
            changePassword(password);
            return null;
        }
        // Example: the server holds a key, password is "" and "" does not verify. The user is
        // asked once. A wrong answer shows an error and returns null, and a right one replaces
        // password.
        if (!passwordValid) {
            final PasswordDialog dlg = new PasswordDialog(getShell());
            final int result = dlg.open();
            if (result != Window.OK) {
                return null;
            }
            final String userPassword = dlg.getPassword();
            if (!masterKey.verifyPassword(userPassword)) {
                MessageDialog.openError(getShell(), Messages.SnapshotComposite_invalidPassword_title,
                        Messages.SnapshotComposite_invalidPassword_text);
                return null;
            } else {
                password = userPassword;
            }
        }
        // Only after a password has verified against this key is it handed to the service. Callers
        // then pass the returned key to encrypt or restore.
        if (null != password) {
            srv.setPassword(password);
        } else {
            log.error("No master key password available");
            return null;
        }
        return masterKey;
    }

    @Override
    protected String getHeaderLabel() {
        return Messages.ShortcutPanel_linkBackups_text;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite buttonBar) {
        final Button btnCreateBackup = new Button(buttonBar, SWT.PUSH);
        btnCreateBackup.setText(Messages.SnapshotComposite_btnCreate_text);

        btnUpload = new Button(buttonBar, SWT.PUSH);
        btnUpload.setText(Messages.SnapshotComposite_btnUpload_text);

        // One formatter is reused for every click of the create button. It runs only in that
        // listener on the UI thread and stamps the suggested file name with date and time down to
        // the second.
        final DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
        btnCreateBackup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                final FileDialogDelegator fileDlg = new FileDialogDelegator(getShell(), SWT.SAVE);
                fileDlg.setFilterExtensions(new String[] { "*.ibc" });
                fileDlg.setFilterNames(new String[] { "ZENNOFEN backup (*.ibc)" });
                fileDlg.setFilterPath(controller.getDatabase().getDefaultBackupPath().toString());
                // The suggested name joins a fixed prefix, the timestamp and the .ibc extension,
                // and the dialog opens in the database's default backup folder.
                fileDlg.setFileName("ZENNOFEN-backup-" + df.format(new Date()) + ".ibc");
                fileDlg.setOverwrite(true);
                fileDlg.setText(Messages.MainWindow_selectBackupDirectoryTitle);
                final String fileName = fileDlg.open();
                // A cancelled dialog gives null or an empty name, and either one ends the handler
                // without doing anything.
                if (StringUtils.isEmpty(fileName)) {
                    return;
                }
                final Path path = FileSystems.getDefault().getPath(fileName);
                try {
                    new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
                        @Override
                        public void run(final IProgressMonitor monitor)
                                throws InvocationTargetException, InterruptedException {
                            monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
                            try {
                                final BackupService srv = controller.getInjector().getInstance(BackupService.class);
                                // SQLException is the only checked failure createBackup can raise
                                // here, so it is the only one wrapped.
                                srv.createBackup(path);
                            } catch (final SQLException e) {
                                throw new InvocationTargetException(e);
                            }
                        }
                    });
                    MessageDialog.openInformation(getShell(), Messages.MainWindow_backupSuccessfulTitle,
                            Messages.MainWindow_backupSuccessfulText);
                } catch (InvocationTargetException | InterruptedException e) {
                    log.error("Cannot backup to directory: " + path.toString(), e.getCause());
                    MessageDialog.openInformation(getShell(), Messages.MainWindow_backupFailedTitle,
                            Messages.MainWindow_backupFailedText);
                } finally {
                    // The table is refreshed whether or not the backup worked, without a server
                    // import.
                    refresh(false);
                }
            }
        });

        btnUpload.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                // The license is checked before the selection, so a user without a valid
                // online-backup license gets the license dialog even when no row is selected.
                if (!isValidLicense()) {
                    return;
                }
                final Snapshot snapshot = viewer.getSelectedElement();
                if (null == snapshot) {
                    return;
                }
                // A snapshot already marked UPLOADED is refused before any master key or server
                // call.
                if (SnapshotStatus.UPLOADED.equals(snapshot.getStatus())) {
                    MessageDialog.openError(getShell(),
                            Messages.SnapshotComposite_backupUploadAlreadyUploaded_title,
                            Messages.SnapshotComposite_backupUploadAlreadyUploaded_text);
                    return;
                }

                try {
                    final BackupService srv = controller.getInjector().getInstance(BackupService.class);
                    // A null result means the user cancelled or an error dialog was already shown.
                    // The return inside the try still runs the finally block below.
                    final MasterKey masterKey = getMasterKeyAndSetPassword(srv);
                    if (null == masterKey) {
                        return;
                    }

                    new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
                        @Override
                        public void run(final IProgressMonitor monitor)
                                throws InvocationTargetException, InterruptedException {
                            monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
                            try {
                                // Encryption and upload share one background task, and encrypt
                                // runs first, so an encryption failure skips the upload and
                                // reaches the failure dialog.
                                srv.encrypt(snapshot, masterKey);
                                srv.upload(snapshot, monitor);
                                monitor.done();
                            } catch (final Exception e) {
                                throw new InvocationTargetException(e);
                            }
                        }
                    });
                    MessageDialog.openInformation(getShell(), Messages.SnapshotComposite_backupUploadCompleted_title,
                            Messages.SnapshotComposite_backupUploadCompleted_text);
                } catch (InvocationTargetException | InterruptedException e) {
                    log.error("Cannot encrypt or upload backup", e.getCause());
                    MessageDialog.openError(getShell(), Messages.SnapshotComposite_backupUploadFailed_title,
                            Messages.SnapshotComposite_backupUploadFailed_text);
                } finally {
                    // The snapshot object is written back through a SnapshotDao taken from the
                    // injector and the table is refreshed. This happens on success, on failure and
                    // on the early return after a missing master key.
                    controller.getInjector().getInstance(SnapshotDao.class).merge(snapshot);
                    refresh(false);
                }
            }
        });

        btnRestore = new Button(buttonBar, SWT.PUSH);
        btnRestore.setText(Messages.SnapshotComposite_btnRestore_text);
        btnRestore.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                final Snapshot snapshot = viewer.getSelectedElement();
                if (null == snapshot) {
                    return;
                }
                if (!MessageDialog.openQuestion(getShell(), Messages.SnapshotComposite_restoreConfirm_title,
                        Messages.SnapshotComposite_restoreConfirm_text)) {
                    return;
                }

                // A master key is needed only when the snapshot is not available locally. For a
                // local snapshot the holder stays null and restore receives a null key, with no
                // license check.
                final BackupService srv = controller.getInjector().getInstance(BackupService.class);
                final AtomicReference<MasterKey> masterKeyRef = new AtomicReference<>(null);
                if (!srv.snapshotIsLocallyAvailable(snapshot)) {
                    if (!isValidLicense()) {
                        return;
                    }

                    final MasterKey masterKey = getMasterKeyAndSetPassword(srv);
                    if (null == masterKey) {
                        return;
                    }

                    masterKeyRef.set(masterKey);
                }

                try {
                    new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
                        @Override
                        public void run(final IProgressMonitor monitor)
                                throws InvocationTargetException, InterruptedException {
                            monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
                            try {
                                // monitor.done runs before success is tested. A false result
                                // throws an InvocationTargetException inside this try, so
                                // catch(Exception) wraps it a second time, and the outer cause is
                                // then that inner InvocationTargetException.
                                final boolean success = srv.restore(snapshot, masterKeyRef.get(), monitor);
                                monitor.done();
                                if (!success) {
                                    throw new InvocationTargetException(new Exception("Restore failed"));
                                }
                            } catch (final Exception e) {
                                throw new InvocationTargetException(e);
                            }
                        }
                    });
                    MessageDialog.openInformation(getShell(), Messages.SnapshotComposite_restoreCompleted_title,
                            Messages.SnapshotComposite_restoreCompleted_text);
                    // A successful restore closes the whole SWT display, which ends the
                    // application's user interface and not just this view.
                    getDisplay().close();
                } catch (InvocationTargetException | InterruptedException e) {
                    log.error("Backup could not be completed", e);
                    // The cause picks the message. An InterruptedException normally has no cause
                    // and gets the generic text. A FileNotFoundException or
                    // GeneralSecurityException raised by restore is wrapped once and matches its
                    // own branch. A false result from restore, double-wrapped as described above,
                    // falls through to the generic text.
                    final Throwable cause = e.getCause();
                    if (null == cause) {
                        MessageDialog.openInformation(getShell(), Messages.SnapshotComposite_restoreFailed_title,
                                Messages.SnapshotComposite_restoreFailed_text);
                        return;
                    }
                    if (cause instanceof FileNotFoundException) {
                        MessageDialog.openInformation(getShell(), Messages.SnapshotComposite_restoreFileNotFound_title,
                                Messages.SnapshotComposite_restoreFileNotFound_text);
                        return;
                    }
                    if (cause instanceof GeneralSecurityException) {
                        MessageDialog.openInformation(getShell(), Messages.SnapshotComposite_restoreFailed_title,
                                Messages.SnapshotComposite_restoreDecryptFailed_text);
                        return;
                    }
                    MessageDialog.openInformation(getShell(), Messages.SnapshotComposite_restoreFailed_title,
                            Messages.SnapshotComposite_restoreFailed_text);
                } finally {
                    refresh(false);
                }
            }
        });

        btnDeleteBackup = new Button(buttonBar, SWT.PUSH);
        btnDeleteBackup.setText(Messages.SnapshotComposite_btnDelete_text);
        btnDeleteBackup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                // Deletion needs a selected row and a confirmed question. Failures show an error
                // dialog but are not logged.
                final Snapshot snapshot = viewer.getSelectedElement();
                if (null == snapshot) {
                    return;
                }

                if (!MessageDialog.openQuestion(getShell(), Messages.SnapshotComposite_deleteConfirm_title,
                        Messages.SnapshotComposite_deleteConfirm_text)) {
                    return;
                }

                try {
                    new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
                        @Override
                        public void run(final IProgressMonitor monitor)
                                throws InvocationTargetException, InterruptedException {
                            monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
                            try {
                                final BackupService srv = controller.getInjector().getInstance(BackupService.class);
                                srv.deleteSnapshot(snapshot);
                            } catch (final Exception e) {
                                throw new InvocationTargetException(e);
                            }
                        }
                    });
                } catch (InvocationTargetException | InterruptedException e) {
                    MessageDialog.openError(getShell(), Messages.SnapshotComposite_deleteFailed_title,
                            Messages.SnapshotComposite_deleteFailed_text);
                } finally {
                    // The entity manager is cleared so that no cached Snapshot entity outlives the
                    // delete, and then the table is reloaded from the DAO.
                    controller.getEntityManager().clear();
                    refresh(false);
                }
            }
        });

        final Button btnImportBackup = new Button(buttonBar, SWT.PUSH);
        btnImportBackup.setText(Messages.SnapshotComposite_btnImportList_text);
        btnImportBackup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                // This button checks only the online-backup feature of the license captured at
                // construction, not expiry. An explicit click imports even after listInitialized
                // is true.
                if (!license.getFeatures().isOnlineBackup()) {
                    BackupNotSupportedDialog.open(getShell());
                    return;
                }
                importBackupList();
            }

        });

        final Button btnChangePassword = new Button(buttonBar, SWT.PUSH);
        btnChangePassword.setText(Messages.SnapshotComposite_btnChangePassword_text);
        btnChangePassword.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                // null means the current password is unknown, so the dialog asks for it.
                changePassword(null);
            }
        });
    }

    /**
     * Prompt the user for the current and new master key passwords. Then
     * communicate with the server to set the new master key and password.
     *
     * @param oldPassword If the current key password is not known, pass null. If
     *                    the current password is already known then pass that
     *                    instead.
     */
    private void changePassword(final String oldPassword) {
        // The license check runs before any dialog, including the call from
        // getMasterKeyAndSetPassword with the empty password.
        if (!isValidLicense()) {
            return;
        }
        final boolean requireOldPassword = (oldPassword == null);
        final ChangePasswordDialog dlg = new ChangePasswordDialog(getShell(), requireOldPassword, true);
        final int result = dlg.open();
        if (Window.OK != result) {
            return;
        }
        // Example: changePassword("") sets requireOldPassword to false, so curPwd is "" and the
        // dialog asks only for the new password. With null, curPwd comes from the dialog.
        final String curPwd = requireOldPassword ? dlg.getCurrentPassword() : oldPassword;
        final String newPwd = dlg.getNewPassword();

        // When the user chooses a reset, the current password is not used at all. A new key is
        // made under newPwd, otherwise the existing key's password is changed from curPwd to
        // newPwd.
        final boolean resetMasterKey = dlg.isResetMasterKey();
        final BackupService backupService = controller.getInjector().getInstance(BackupService.class);
        final AtomicReference<MasterKey> masterKeyRef = new AtomicReference<>(null);
        try {
            new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(final IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
                    try {
                        if (resetMasterKey) {
                            masterKeyRef.set(backupService.resetMasterKeyPassword(newPwd));
                        } else {
                            masterKeyRef.set(backupService.changeOrSetMasterKeyPassword(curPwd, newPwd));
                        }
                    } catch (final Exception e) {
                        throw new InvocationTargetException(e);
                    }
                }
            });
        } catch (InvocationTargetException | InterruptedException e) {
            // A wrong current password, reported as InvalidMasterKeyPasswordException, gets the
            // invalid-password message. Any other failure is logged and reported as a
            // communication problem.
            if ((null != e.getCause()) &&
                    (e.getCause() instanceof BackupService.InvalidMasterKeyPasswordException)) {
                MessageDialog.openError(getShell(), Messages.SnapshotComposite_invalidPassword_title,
                        Messages.SnapshotComposite_invalidPassword_text);
            } else {
                log.error("Cannot change password", e.getCause());
                MessageDialog.openError(getShell(), Messages.SnapshotComposite_changePasswordFailed_title,
                        Messages.SnapshotComposite_masterKeyCommunicationProblem_text);
            }
        } finally {
            // This cleanup runs after both success and failure. It clears cached entities and
            // reloads the table before the success message below.
            controller.getEntityManager().clear();
            refresh(false);
        }
        // The holder is filled only when the service call returned, so the success dialog never
        // follows a failure.
        if (null != masterKeyRef.get()) {
            MessageDialog.openInformation(getShell(), Messages.SnapshotComposite_changePasswordSuccess_title,
                    Messages.SnapshotComposite_changePasswordSuccess_text);
        }
    }

    @Override
    protected void createContents(final Composite parent) {
        // The table is fed by the DAO's list of all snapshots. Each later refresh(boolean) reloads
        // the table from it.
        final DomainObjectListProvider<Snapshot> listProvider = snapshotDao.getAll();

        viewer = new DomainObjectTableViewer<Snapshot>(parent, SWT.NONE, listProvider, Snapshot.class, controller,
                null);

        final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        // 300 is only the preferred height. The cell still fills and grabs the spare space in both
        // directions.
        gd.heightHint = 300;
        viewer.setLayoutData(gd);

        // Double-click (open) handler
        viewer.addDefaultDoubleClickListener();

        // The sort column is named through the JPA metamodel attribute for dateCreated, so a
        // renamed field changes the name here as well.
        viewer.setSorting(Snapshot_.dateCreated.getName(), 1);

        // setButtonState is registered as the viewer's state handler. It reads the three button
        // fields, so createButtonsForButtonBar must have assigned them before the handler fires.
        GuiUtils.bindButtonStateHandler(viewer, this::setButtonState);
    }

    private void setButtonState() {
        // The three buttons that need a selected snapshot are always switched together through
        // this one consumer.
        final Consumer<Boolean> func = e -> {
            btnUpload.setEnabled(e);
            btnRestore.setEnabled(e);
            btnDeleteBackup.setEnabled(e);
        };
        // Of the callbacks given, one enables the three buttons and two disable them.
        // GuiUtils.setButtonState chooses among them from the viewer's state.
        GuiUtils.setButtonState(viewer, null, null, e -> func.accept(true), () -> func.accept(false),
                () -> func.accept(false), false);
    }

    /**
     * Required backup features are enabled and license not expired
     */
    protected boolean isValidLicense() {
        // Two checks run in order. A license without the online-backup feature shows the
        // not-supported dialog. An expired one asks whether to open support. Both return false,
        // whatever the user answers.
        if (!license.getFeatures().isOnlineBackup()) {
            BackupNotSupportedDialog.open(getShell());
            return false;
        }

        if (featureManager.licenseExpired()) {
            if (MessageDialog.openQuestion(getShell(), Messages.MainWindow_licenseExpired_title,
                    Messages.MainWindow_licenseExpired_text)) {
                // Opening support is only offered. The caller's action is abandoned either way.
                MainWindow.launchSupport(controller.getInjector().getInstance(SupportService.class));
            }
            return false;
        }
        return true;
    }

    /**
     * Import list of snapshots from server.
     */
    private void importBackupList() {
        try {
            // Runs on a forked thread, and listInitialized is written there only after
            // importSnapshotList succeeds, so a failed import leaves the flag false for the next
            // refresh(true).
            new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(final IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
                    try {
                        final BackupService srv = controller.getInjector().getInstance(BackupService.class);
                        srv.importSnapshotList();
                        listInitialized = true;
                    } catch (final Exception e) {
                        throw new InvocationTargetException(e);
                    }
                }
            });
        } catch (InvocationTargetException | InterruptedException e) {
            log.error("Cannot get snapshot list", e);
            MessageDialog.openError(getShell(), Messages.SnapshotComposite_importFailed_title,
                    Messages.SnapshotComposite_importFailed_text);
        } finally {
            // The entity manager is cleared so snapshots added by the import are read fresh.
            // refresh(false) keeps refresh(true) from calling back into this method.
            controller.getEntityManager().clear();
            refresh(false);
        }
    }
}

/*
 * Builds and runs the application's main SWT window: a scrollable shortcut panel on the left whose
 * navigation callbacks switch a stack of feature views on the right. start wraps open in a
 * data-binding realm, and open calls createContents, shows a setup wizard on an empty database,
 * starts two background tasks and then runs the event loop until the shell is disposed. The
 * background tasks check for updates and fetch server messages, and they reach the UI only through
 * Display.syncExec. Closing the window is guarded by the current view and may trigger a backup
 * reminder. The Controller's Guice injector supplies DAOs, services and view factories throughout.
 */
package com.zennofen.gui;

import com.google.common.eventbus.EventBus;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.zennofen.controller.Controller;
import com.zennofen.dao.ApplicationSettingsDao;
import com.zennofen.dao.LicenseDao;
import com.zennofen.dao.MessageDao;
import com.zennofen.dao.OwnBankAccountDao;
import com.zennofen.dao.SnapshotDao;
import com.zennofen.domain.ApplicationSettings;
import com.zennofen.domain.BackupReminderFrequency;
import com.zennofen.domain.License;
import com.zennofen.domain.MasterKey;
import com.zennofen.domain.Message;
import com.zennofen.domain.Message_;
import com.zennofen.domain.Snapshot;
import com.zennofen.domain.UiLanguage;
import com.zennofen.domain.UpdateFrequency;
import com.zennofen.gui.backup.SnapshotComposite;
import com.zennofen.gui.backup.SnapshotCompositeGuiFactory;
import com.zennofen.gui.bankaccounts.OwnBankAccounts;
import com.zennofen.gui.bankaccounts.OwnBankAccountsGuiFactory;
import com.zennofen.gui.bankaccounts.PeerBankAccountGroupsComposite;
import com.zennofen.gui.bankaccounts.PeerBankAccountGroupsCompositeGuiFactory;
import com.zennofen.gui.bankaccounts.PeerBankAccounts;
import com.zennofen.gui.bankstatement.BankStatements;
import com.zennofen.gui.bankstatement.BankStatementsGuiFactory;
import com.zennofen.gui.batch.CreditTransferBatchesComposite;
import com.zennofen.gui.batch.CreditTransferBatchesCompositeGuiFactory;
import com.zennofen.gui.batch.DirectDebitBatchesComposite;
import com.zennofen.gui.batch.DirectDebitBatchesCompositeGuiFactory;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.gui.help.HelpComposite;
import com.zennofen.gui.help.HelpCompositeGuiFactory;
import com.zennofen.gui.license.SettingsComposite;
import com.zennofen.gui.license.SettingsCompositeGuiFactory;
import com.zennofen.gui.license.UpdaterGui;
import com.zennofen.gui.license.UpdaterGuiFactory;
import com.zennofen.gui.message.CustomMessageGui;
import com.zennofen.gui.navigation.NavigationEventListener;
import com.zennofen.gui.navigation.ShortcutPanel;
import com.zennofen.gui.navigation.ShortcutPanelFactory;
import com.zennofen.gui.scheduledtasks.ScheduledTaskComposite;
import com.zennofen.gui.scheduledtasks.ScheduledTaskGuiFactory;
import com.zennofen.gui.startup.CustomWizardDialog;
import com.zennofen.gui.startup.StartupWizard;
import com.zennofen.icons.Icons;
import com.zennofen.license.FeatureManager;
import com.zennofen.license.FeatureSwitcher;
import com.zennofen.license.LicenseUtils;
import com.zennofen.license.VersionInfo;
import com.zennofen.license.update.ZennofenWsClient;
import com.zennofen.license.update.URLFactory;
import com.zennofen.license.update.Updater;
import com.zennofen.service.BackupService;
import com.zennofen.service.SupportService;
import com.zennofen.service.UpdateService;
import com.zennofen.ui.ZennoFenUi;

import jakarta.persistence.EntityManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.scene.text.Font;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main window implementation; a single instance owns the shell, the display and every view
 * composite placed in the stack.
 */
public final class MainWindow implements ZennoFenUi {

	/**
	 * Passed as the first argument to both window-title message patterns in setTitle.
	 */
	private static final String AppName = "ZENNOFEN";

	private Shell shell;
	/**
	 * Stays null unless setDisplay is called before start, in which case start uses that display
	 * instead of the default one.
	 */
	private Display display = null;

	private static final Logger log = LoggerFactory.getLogger(MainWindow.class);

	/**
	 * stackLayout.topControl is the currently visible view, and showComponent reads it to ask
	 * whether that view may be left.
	 */
	private StackLayout stackLayout;
	private Composite stackComposite;
	private final Controller controller;
	private final EventBus eventBus;

	/**
	 * Each view below is created once in createContents as a child of stackComposite and is only
	 * swapped to the top later, never rebuilt.
	 */
	private DirectDebitBatchesComposite compositeDirectDebitBatches;
	private PeerBankAccounts compositePeerBankAccounts;
	private BankStatements compositeBankStatements;
	private DirectDebitMandatesComposite compositeMandates;
	private PeerBankAccountGroupsComposite compositeGroups;
	private OwnBankAccounts compositeOwnBankAccounts;
	private DirectDebitContractsComposite compositeDirectDebitContracts;
	private SnapshotComposite compositeSnapshot;
	private SettingsComposite compositeSettings;
	private CreditTransferBatchesComposite compositeCreditTransferBatches;
	/**
	 * Stays null when the scheduled-tasks feature is off.
	 */
	private ScheduledTaskComposite compositeScheduledTasks;
	private HelpComposite compositeHelp;

	private FeatureSwitcher featureSwitcher;

	@Inject
	public MainWindow(final Controller controller, final EventBus eventBus, final FeatureSwitcher featureSwitcher) {

		this.controller = controller;
		this.eventBus = eventBus;
		// Registers this instance with the event bus so it can receive its subscriber events as
		// soon as it is constructed.
		this.eventBus.register(this);
		this.featureSwitcher = featureSwitcher;
	}

	/**
	 * Start the rich client application.
	 *
	 * @throws Exception
	 */
	@Override
	public void start() throws Exception {

		// Captured so the anonymous Runnable can call open on this window.
		final MainWindow thisWindow = this;
		if (display == null) {
			display = Display.getDefault();
		}
		// The runnable cannot throw a checked exception, so a failure in open is stored here and
		// rethrown on the calling thread after the realm call returns.
		final AtomicReference<Exception> ex = new AtomicReference<>();
		ex.set(null);

		// Makes the display's realm the default for JFace data binding while open runs, and open
		// blocks inside its event loop until the window is gone.
		Realm.runWithDefault(DisplayRealm.getRealm(display), new Runnable() {
			@Override
			public void run() {
				try {
					thisWindow.open();
				} catch (Exception e) {
					e.printStackTrace();
					ex.set(e);
				}
			}
		});

		if (ex.get() != null) {
			throw ex.get();
		}
	}

	/**
	 * Open the window.
	 */
	public void open() {
		try {
			// Any failure while building the widgets is reported through the error handler and
			// closes the shell before the event loop ever runs.
			createContents();
		} catch (Exception e) {
			log.error("Cannot create GUI components", e);
			controller.getErrorMessageHandler().handleUnhandled(e);
			stop();
			return;
		}

		// The setup wizard opens only when there is neither an own bank account nor a direct debit
		// contract, which in practice means a first run on an empty database.
		if (controller.getOwnBankAccountDao().countAll() == 0 && controller.getDirectDebitContractDao().countAll() == 0) {
			StartupWizard startupWizard = new StartupWizard(controller);
			CustomWizardDialog wizardDialog = new CustomWizardDialog(shell, startupWizard);
			startupWizard.setDialog(wizardDialog);
			// Sets the default icon for wizard dialogs before this one opens.
			WizardDialog.setDefaultImage(Icons.zennofen_icon16);
			wizardDialog.open();
		}

		// Changes the width by one pixel and then back, so each setSize hands the shell a new size
		// and fires a resize, making the children lay out against the final bounds before the
		// shell is shown.
		Point size = shell.getSize();
		size.x += 1;
		shell.setSize(size);
		size.x -= 1;
		shell.setSize(size);
		shell.layout();
		shell.open();

		// Returns immediately, because the checks run on pool threads while this thread goes on
		// into the event loop.
		runAutoUpdateThread();

		// Standard SWT loop: dispatch one pending event, or sleep until one arrives; an exception
		// from a handler is printed and the loop keeps going, so one failing handler does not end
		// the application.
		while (!shell.isDisposed()) {
			try {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!shell.isDisposed()) {
			shell.dispose();
		}
		// Disposing the display after the loop ends the UI, and open then returns to start.
		display.dispose();
	}

	/**
	 * Checks if the app needs to notify the user that making a backup is
	 * recommended.
	 *
	 * @return True if the app should notify the user
	 */
	private boolean shouldNotifyBackup() {

		Injector injector = controller.getInjector();

		FeatureManager featureManager = injector.getInstance(FeatureManager.class);
		if (!featureManager.isBackupAllowed() || !featureManager.shouldRemindBackup()) {
			return false;
		}

		SnapshotDao snapshotDao = injector.getInstance(SnapshotDao.class);
		ApplicationSettingsDao applicationSettingsDao = injector.getInstance(ApplicationSettingsDao.class);
		ApplicationSettings applicationSettings = applicationSettingsDao.getApplicationSettings();

		LocalDateTime checkAfter = null;
		BackupReminderFrequency backupReminderFrequency = applicationSettings.getBackupReminderFrequency();
		if (null == backupReminderFrequency || backupReminderFrequency == BackupReminderFrequency.NEVER) {
			return false;
		}

		LicenseDao licenseDao = injector.getInstance(LicenseDao.class);
		License license = licenseDao.getLicense();
		// Decides whether the most recent online snapshot or the most recent local snapshot is the
		// one that counts.
		boolean isOnlineBackup = BackupService.isOnlineBackupAllowed(license);

		Snapshot mostRecentSnapshot = snapshotDao.findMostRecent(isOnlineBackup);

		// With no backup at all a reminder is always due.
		if (null == mostRecentSnapshot) {
			return true;
		}
		LocalDateTime mostRecentSnapshotDate = mostRecentSnapshot.getDateCreated();

		switch (backupReminderFrequency) {
		case DAILY:
			checkAfter = mostRecentSnapshotDate.plusDays(1);
			break;
		case WEEKLY:
			checkAfter = mostRecentSnapshotDate.plusWeeks(1);
			break;
		case MONTHLY:
			checkAfter = mostRecentSnapshotDate.plusMonths(1);
			break;
		case NEVER:
			return false;
		}

		// For date comparison, only consider day
		checkAfter = checkAfter.truncatedTo(ChronoUnit.DAYS);
		LocalDateTime today = LocalDateTime.now();
		if (today.isAfter(checkAfter)) {
			return true;
		}
		return false;

	}

	private void runAutoUpdateThread() {
		// Two threads let the update check and the message fetch run in parallel; shutdown in the
		// finally block rejects further tasks but lets both submitted tasks run to completion.
		ExecutorService exec = Executors.newFixedThreadPool(2);
		try {
			final Injector injector = controller.getInjector();
			final UpdateService updateService = injector.getInstance(UpdateService.class);
			final ZennofenWsClient uc = injector.getInstance(ZennofenWsClient.class);

			// One Updater from the web-service client is shared by both tasks.
			final Updater updater = uc.getUpdater();
			exec.submit(new Runnable() {

				@Override
				public void run() {
					final ApplicationSettingsDao appSettingsDao = injector.getInstance(ApplicationSettingsDao.class);
					final ApplicationSettings appSettings = appSettingsDao.getApplicationSettings();

					// A missing last-check time is replaced by a fixed moment far in the past, so
					// the check counts as overdue.
					LocalDateTime lastUpdate = appSettings.getLastUpdateCheck();
					if (lastUpdate == null) {
						LocalDateTime longTimeAgo = LocalDateTime.of(2000, 1, 1, 0, 0, 0);
						lastUpdate = longTimeAgo;
					}
					LocalDateTime checkAfter = null;
					UpdateFrequency f = appSettings.getUpdateFrequency();
					// An unset frequency behaves like DAILY, and the default branch below covers
					// DAILY as well.
					if (null == f) {
						f = UpdateFrequency.DAILY;
					}
					switch (f) {
					case NEVER:
						return;
					case WEEKLY:
						checkAfter = lastUpdate.plusWeeks(1);
						break;
					case MONTHLY:
						checkAfter = lastUpdate.plusMonths(1);
						break;
					default:
						checkAfter = lastUpdate.plusDays(1);
						break;
					}

					// For date comparison, only consider day
					checkAfter = checkAfter.truncatedTo(ChronoUnit.DAYS);
					if (LocalDateTime.now().isBefore(checkAfter)) {
						return;
					}

					// The license is refreshed before it is serialized for the version query, so
					// the query sends the updated license.
					updateService.updateLicense(updater);

					final LicenseDao licDao = injector.getInstance(LicenseDao.class);
					final License lic = licDao.getLicense();

					final String latestVersion = updater.getLatestVersion2(lic.toJson(),
							updateService.getMetaData().toJson());
					final String currentVersion = VersionInfo.getVersion();

					// Versions are compared as numbers produced by LicenseUtils rather than as
					// strings, and only a strictly greater latest version opens the updater.
					double curVersionDbl = LicenseUtils.getVersionAsDouble(currentVersion);
					double latestVersionDbl = LicenseUtils.getVersionAsDouble(latestVersion);

					if (latestVersionDbl > curVersionDbl) {

						Display display = Display.getDefault();
						// The dialog must be created on the UI thread; syncExec blocks this worker
						// until openUpdateGui returns there.
						display.syncExec(new Runnable() {
							@Override
							public void run() {
								try {
									openUpdateGui();
								} catch (Exception e) {
									log.error("", e);
								}
							}
						});

					}
					// The time is stamped only when the task reaches this point, so an early
					// return for NEVER, a check that is not yet due, or an exception thrown above
					// leaves the previous time in place.
					appSettings.setLastUpdateCheck(LocalDateTime.now());
					appSettingsDao.merge(appSettings);
				}
			});

			exec.submit(new Runnable() {

				@Override
				public void run() {

					final MessageDao messageDao = injector.getInstance(MessageDao.class);
					final LicenseDao licDao = injector.getInstance(LicenseDao.class);
					final License lic = licDao.getLicense();

					// Each downloaded message arrives as a byte array and is stored as a new
					// Message entity before the unread list is queried, so new and earlier unread
					// messages are handled together.
					ArrayList<byte[]> messages = null;
					try {
						UpdateService us = injector.getInstance(UpdateService.class);
						messages = updater.getMessages(lic.toJson(), us.getMetaData().toJson());
						if (messages != null && messages.size() != 0) {
							for (byte[] message : messages) {
								Message theMessage = new Message(message, false);
								messageDao.persist(theMessage);
							}
						}
					} catch (Exception e1) {

					}
					List<Message> unreadMessages = messageDao.findByProperty(Message_.msgRead, false);
					List<Message> messagesToShow = new ArrayList<Message>();

					for (Message unreadMessage : unreadMessages) {
						try {
							LocalDate requiredLicenseDate = unreadMessage.getRequiredLicenseEndDate();
							boolean msgObsolete = false;
							// A message tied to a license end date is kept only while that date
							// equals the license's support end date; otherwise it is deleted
							// unread.
							if (requiredLicenseDate != null) {
								msgObsolete = !requiredLicenseDate.isEqual(lic.getSupportEndDate());
							}
							if (msgObsolete) {
								messageDao.removeGeneric(unreadMessage);
								continue;
							}
							// Messages whose text for the default locale is blank are marked read
							// and never shown, so they are not picked up again on the next start.
							String localizedMessage = unreadMessage.getLocalizedMessage(Message.getDefaultLocale());
							if (null != localizedMessage && !StringUtils.isBlank(localizedMessage)) {
								// Has message text
								messagesToShow.add(unreadMessage);
							} else {
								// Consider empty messages as read
								unreadMessage.setMsgRead(true);
								messageDao.merge(unreadMessage);
							}
							// Detaches each kept message so the persistence context no longer
							// tracks it; the merge after the message window closes writes back any
							// changes.
							messageDao.detach(unreadMessage);

						} catch (JsonSyntaxException ex) {
							log.error("Cannot decode JSON: {}", ex.getMessage());
							try {
								messageDao.removeGeneric(unreadMessage);
							} catch (Exception removeEx) {
								log.error("Cannot remove message", removeEx);
							}
						} catch (Exception ex) {
							log.error("Unexpected exception", ex);
						}
					}

					// Runs the message window on the UI thread and then merges each shown message
					// back into the database.
					if (messagesToShow.size() > 0) {
						Display display = Display.getDefault();
						display.syncExec(new Runnable() {
							@Override
							public void run() {
								try {
									openMessagesGui(messagesToShow);
									for (Message message : messagesToShow) {
										messageDao.merge(message);
									}

								} catch (Exception e) {
									log.error("", e);
								}
							}
						});
					}

				}

			});
		} catch (Exception e) {
			log.error("Unable to connect to updater service", e);
		} finally {
			exec.shutdown();
		}
	}

	/**
	 * With a license that passes verify, the title includes the licensee name; without a license,
	 * or with one that fails verify, the title uses the shorter pattern without a name.
	 */
	private void setTitle() {
		final License license = controller.getLicenseDao().getLicense();
		String productName = controller.getFeatureManager().getProductName();

		if (license != null && license.verify()) {
			shell.setText(NLS.bind(Messages.MainWindow_windowTitle,
					new Object[] { MainWindow.AppName, VersionInfo.getVersion(), productName, license.getName() }));
		} else {
			shell.setText(NLS.bind(Messages.MainWindow_windowTitle_noLicense,
					new Object[] { MainWindow.AppName, VersionInfo.getVersion(), productName }));
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// The shell has no parent, so getDefaultBounds below falls back to the cursor monitor on
		// GTK or to the primary monitor.
		shell = new Shell();
		// Tags the shell with the class name under the SWTBot widget-key data entry, so UI tests
		// can look it up.
		shell.setData("org.eclipse.swtbot.widget.key", MainWindow.class.getCanonicalName());

		// Platform-specific setup runs only when SWT reports the Cocoa platform.
		if (SWT.getPlatform().equals("cocoa")) {
			CocoaUI.cocoaInit(shell, controller);
		}

		Rectangle bounds = getDefaultBounds(shell);

		int minimumWidth = 600;
		int minimumHeight = 320;

		int preferredMinWidth = 1350;
		int preferredMinHeight = 720;

		// Sizes the window to about the preferred size and centres it on the monitor's client
		// area, using integer percentages. Example: a 1920x1080 area gives 70 and 66 percent fill,
		// 15 and 17 percent margins, and bounds of 288,183 and 1344x712. A 1280x720 area gives
		// fills above 100 that are capped at 100, so the window fills it completely.
		int fillPercentWidth = Math.min(100 * preferredMinWidth / bounds.width, 100);
		int fillPercentHeight = Math.min(100 * preferredMinHeight / bounds.height, 100);

		int marginPercentWidth = (100 - fillPercentWidth) / 2;
		int marginPercentHeight = (100 - fillPercentHeight) / 2;

		bounds.x += bounds.width * marginPercentWidth / 100;
		bounds.y += bounds.height * marginPercentHeight / 100;
		bounds.width = bounds.width * fillPercentWidth / 100;
		bounds.height = bounds.height * fillPercentHeight / 100;

		shell.setBounds(bounds);
		shell.setMinimumSize(minimumWidth, minimumHeight);
		setTitle();
		shell.setLayout(new GridLayout(1, false));

		shell.setImages(new Image[] { Icons.zennofen_icon16, Icons.zennofen_icon32 });

		Composite gridComposite = new Composite(shell, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gridComposite.setLayout(gl);
		gridComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		// prepare shortcuts panel
		ScrolledComposite scrolledShortcutsComposite = new ScrolledComposite(gridComposite, SWT.V_SCROLL);
		scrolledShortcutsComposite.setExpandVertical(true);
		scrolledShortcutsComposite.setExpandHorizontal(true);
		GridData scrolledLayoutData = new GridData(GridData.FILL, GridData.FILL, false, true, 1, 1);
		scrolledShortcutsComposite.setLayoutData(scrolledLayoutData);

		try {

			ShortcutPanel shortcutPanel = controller.getInjector().getInstance(ShortcutPanelFactory.class).create(
					scrolledShortcutsComposite, SWT.NONE);

			// Connects the shortcut panel's navigation callbacks to showComponent through the
			// inner listener class.
			shortcutPanel.getController().setNavigationEventListener(new MainWindowNavigationEventListener());

			Composite shortcutPanelComposite = shortcutPanel.getComposite();
			shortcutPanelComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
			scrolledShortcutsComposite.setContent(shortcutPanelComposite);
			scrolledShortcutsComposite.setMinSize(shortcutPanelComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			// Ties the panel width to the default font size: a 13-point default gives 13 x 14 =
			// 182, used as both the minimum and the preferred width.
			scrolledLayoutData.minimumWidth = scrolledLayoutData.widthHint = (int) (Font.getDefault().getSize() * 14);

		} catch (IOException e) {
			log.error("Cannot create shortcut panel: ", e);
			throw new UncheckedIOException(e); // start() reports it and stops
		}

		Composite mainComposite = new Composite(gridComposite, SWT.NONE);
		gl = new GridLayout(1, true);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		mainComposite.setLayout(gl);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1);
		gd.verticalIndent = 0;
		gd.horizontalIndent = 0;
		mainComposite.setLayoutData(gd);

		stackComposite = new Composite(mainComposite, SWT.NONE);
		stackLayout = new StackLayout();
		stackComposite.setLayout(stackLayout);
		stackComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		compositeDirectDebitBatches = controller.getInjector()
				.getInstance(DirectDebitBatchesCompositeGuiFactory.class)
				.createDirectDebitBatchesComposite(stackComposite, SWT.NONE);
		// Direct debit batches is the first visible view, and every later composite starts hidden
		// under it until showComponent raises it.
		stackLayout.topControl = compositeDirectDebitBatches;
		stackComposite.layout();
		// Posted right after the first view is raised, so event-bus subscribers are told which
		// view is initially shown.
		eventBus.post(new MainWindowChangeViewCommand(MainWindowView.DIRECTDEBIT));

		compositeCreditTransferBatches = controller.getInjector()
				.getInstance(CreditTransferBatchesCompositeGuiFactory.class)
				.createCreditTransferBatchesComposite(stackComposite, SWT.NONE);

		compositePeerBankAccounts = new PeerBankAccounts(stackComposite, SWT.NONE, controller,
				controller.getPeerBankAccountDao().getAll());

		compositeBankStatements = controller.getInjector().getInstance(BankStatementsGuiFactory.class)
				.createBankStatements(stackComposite, SWT.None);
		compositeMandates = controller.getInjector().getInstance(DirectDebitMandatesCompositeGuiFactory.class)
				.createDirectDebitMandatesComposite(stackComposite, SWT.None);
		compositeGroups = controller.getInjector().getInstance(PeerBankAccountGroupsCompositeGuiFactory.class)
				.createPeerBankAccountGroupsComposite(stackComposite, SWT.None);

		OwnBankAccountDao ownBankAccountDao = controller.getInjector().getInstance(OwnBankAccountDao.class);
		compositeOwnBankAccounts = controller.getInjector().getInstance(OwnBankAccountsGuiFactory.class)
				.createOwnBankAccounts(stackComposite, SWT.None, ownBankAccountDao.getAll());
		compositeDirectDebitContracts = controller.getInjector()
				.getInstance(DirectDebitContractsCompositeGuiFactory.class)
				.createDirectDebitContractsComposite(stackComposite, SWT.None);

		compositeSnapshot = controller.getInjector().getInstance(SnapshotCompositeGuiFactory.class)
				.createSnapshotComposite(stackComposite, SWT.None);
		compositeSettings = controller.getInjector().getInstance(SettingsCompositeGuiFactory.class)
				.createSettingsComposite(stackComposite, SWT.None);
		// When the feature is off, compositeScheduledTasks stays null, and navigating to it then
		// changes nothing because showComponent ignores a null target.
		if (featureSwitcher.hasScheduledTasks()) {
			compositeScheduledTasks = controller.getInjector().getInstance(ScheduledTaskGuiFactory.class)
					.createScheduledTaskComposite(stackComposite, SWT.None);
		}
		compositeHelp = controller.getInjector().getInstance(HelpCompositeGuiFactory.class)
				.createHelpComposite(stackComposite, SWT.None);

		// Closing is vetoed when the current view refuses navigation exit; otherwise, when a
		// backup is due, notifyBackup's result decides whether the close goes ahead. The exit
		// shortcut and stop both go through shell.close, so this check runs for them too.
		shell.addListener(SWT.Close, event -> {
			if (!showComponent(null)) {
				event.doit = false;
			} else {
				if (shouldNotifyBackup()) {
					event.doit = notifyBackup();
				}

			}
		});

		// Set default view
		GuiPreferencesManager guiPreferencesManager = controller.getInjector().getInstance(
				GuiPreferencesManager.class);
		// Posted after all views exist, so a stored default view is requested after the initial
		// direct debit view.
		if (null != guiPreferencesManager) {
			MainWindowView defaultView = guiPreferencesManager.getDefaultMainWindowView();
			if (null != defaultView) {
				eventBus.post(new MainWindowChangeViewCommand(defaultView));
			}
		}
	}

	/**
	 * Adds a right-aligned 16-point bold label; it builds its own Font from the label's font data,
	 * and that font is disposed together with the label because SWT fonts are not garbage
	 * collected.
	 */
	private void createTabLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		label.setText(text);
		FontData[] fontData = label.getFont().getFontData();
		for (FontData f : fontData) {
			f.setHeight(16);
			f.setStyle(SWT.BOLD);
		}
		org.eclipse.swt.graphics.Font font = new org.eclipse.swt.graphics.Font(display, fontData);
		label.setFont(font);
		label.addDisposeListener(e -> font.dispose());
	}

	/**
	 * Returns whether the window may close: true after a successful backup or when the user
	 * declines, false when the key prompt is cancelled or the backup fails, so the window stays
	 * open.
	 */
	private boolean notifyBackup() {
		final Injector injector = controller.getInjector();
		final LicenseDao licenseDao = injector.getInstance(LicenseDao.class);
		final License license = licenseDao.getLicense();
		final boolean doOnlineBackup = BackupService.isOnlineBackupAllowed(license);
		String text;
		if (doOnlineBackup) {
			text = Messages.MainWindow_backupNotificationOnline_text;
		} else {
			text = Messages.MainWindow_backupNotificationLocal_text;
		}
		if (MessageDialog.openQuestion(shell, Messages.MainWindow_backupNotification_title, text)) {
			final BackupService backupService = injector.getInstance(BackupService.class);

			// For online backups: Ask for master key before executing
			// the progress dialog
			final AtomicReference<MasterKey> masterKeyRef = new AtomicReference<>();
			if (doOnlineBackup) {
				// Called from the close listener on the UI thread, where syncExec runs the block
				// at once; a temporary snapshot composite asks for the master key, and a cancelled
				// prompt leaves the reference empty.
				display.syncExec(() -> {
					SnapshotComposite snapshotComposite = injector.getInstance(SnapshotCompositeGuiFactory.class)
							.createSnapshotComposite(shell, SWT.NONE);
					MasterKey masterKey = snapshotComposite.getMasterKeyAndSetPassword(backupService);
					masterKeyRef.set(masterKey);
				});

				// User didn't enter a password
				if (null == masterKeyRef.get()) {
					return false;
				}
			}

			try {
				// fork is true, so the backup runs on a worker thread while the progress dialog
				// keeps the UI responsive; the monitor's UNKNOWN total shows an indeterminate bar.
				new ProgressMonitorDialog(shell).run(true, true, new IRunnableWithProgress() {

					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
						SnapshotDao snapshotDao = injector.getInstance(SnapshotDao.class);
						Snapshot snapshot = null;
						try {
							// Create a new backup
							snapshot = backupService.createBackup(null);

							if (doOnlineBackup) {
								// Encrypt with master key
								backupService.encrypt(snapshot, masterKeyRef.get());

								// Upload backup
								backupService.upload(snapshot, null);

								// Update database entry for this backup
								snapshot = snapshotDao.merge(snapshot);
							}
						} catch (Exception e) {
							// On failure, a snapshot that was already created is re-merged into a
							// cleared context and removed, so no half-finished backup stays
							// listed, and errors during this cleanup are ignored.
							if (null != snapshot) {

								// Remove snapshot if anything went wrong and
								// remove it from persistence context to avoid JPA
								// entity resolve exceptions
								injector.getInstance(EntityManager.class).clear();
								try {
									snapshot = snapshotDao.merge(snapshot);
									snapshotDao.removeGeneric(snapshot);
								} catch (Exception removeException) {
									// Ignore problems
								}
							}
							// Wrapping in InvocationTargetException carries the original error out
							// of the dialog; the catch below shows the cause's message.
							throw new InvocationTargetException(e);
						}
					}
				});
			} catch (InvocationTargetException | InterruptedException e) {
				e.printStackTrace();
				MessageDialog.openError(shell, null, null != e.getCause() ? e.getCause().getMessage() : e.getMessage());
				return false;
			} finally {
				// Cleanup
				injector.getInstance(EntityManager.class).clear();
				injector.getInstance(EntityManager.class).getEntityManagerFactory().getCache().evictAll();
			}

			if (doOnlineBackup) {
				MessageDialog.openInformation(shell, Messages.MainWindow_backupSaveSuccessful_title,
						Messages.MainWindow_backupSaveSuccessful_text);
			} else {
				MessageDialog dlg = new MessageDialog(shell, Messages.MainWindow_backupSaveFailed_title, null,
						Messages.MainWindow_backupSaveFailed_text, MessageDialog.WARNING, new String[] {
								IDialogConstants.OK_LABEL, Messages.AboutDialog_contactForm_text }, 0);

				// open returns the index of the button pressed, and the first button matches
				// Window.OK, so any other result opens the support page.
				int result = dlg.open();
				if (result != Window.OK) {
					// Open contact us form
					launchSupport(controller.getInjector().getInstance(SupportService.class));
				}
			}
		}
		return true;
	}

	/**
	 * Returns false and keeps the current view when that view refuses exit or the target refuses
	 * entry. A null target only performs the exit check, which is what the close listener relies
	 * on.
	 */
	private boolean showComponent(MainWindowComponent component) {
		if (stackLayout.topControl != null && stackLayout.topControl instanceof MainWindowComponent
				&& ((MainWindowComponent) stackLayout.topControl).preventNavigationExit()) {
			return false;
		}

		if (null != component) {
			// Only LICENSE_EXPIRED blocks entry here; any other value falls through and the target
			// is shown.
			switch (component.preventNavigationEnter()) {
			case LICENSE_EXPIRED:
				if (MessageDialog.openQuestion(getShell(), Messages.MainWindow_licenseExpired_title,
						Messages.MainWindow_licenseExpired_text)) {
					launchSupport(controller.getInjector().getInstance(SupportService.class));
				}
				return false;
			}
		}

		if (component != null) {
			// The target is refreshed before it becomes the top control, so it is up to date when
			// it appears.
			component.refresh();
			stackLayout.topControl = component;
			stackComposite.layout();
		}
		return true;
	}

	/**
	 * Bridges shortcut-panel callbacks to showComponent; each handler returns whether the view
	 * switch happened, and it is also registered on the event bus.
	 */
	private class MainWindowNavigationEventListener implements NavigationEventListener {

		public MainWindowNavigationEventListener() {
			eventBus.register(this);
		}

		/**
		 * Runs the supplier on the UI thread and hands its boolean back to the calling thread
		 * through an AtomicBoolean, since syncExec has no return value.
		 */
		private boolean exec(Supplier<Boolean> supplier) {

			final AtomicBoolean r = new AtomicBoolean();
			Display.getDefault().syncExec(() -> {
				r.set(supplier.get());
			});

			return r.get();
		}

		@Override
		public boolean handleCreditTransferSelectedEvent() {
			return exec(() -> showComponent(compositeCreditTransferBatches));
		}

		@Override
		public boolean handleDirectDebitSelectedEvent() {
			return exec(() -> showComponent(compositeDirectDebitBatches));
		}

		@Override
		public boolean handleGroupsSelectedEvent() {
			return exec(() -> showComponent(compositeGroups));
		}

		@Override
		public boolean handleSettingsSelectedEvent() {
			return exec(() -> showComponent(compositeSettings));
		}

		@Override
		public boolean handleManualSelectedEvent() {
			// Opening the manual never changes the view, so it always reports success.
			Display.getDefault().syncExec(MainWindow.this::openManual);
			return true;
		}

		@Override
		public boolean handleAddressbookSelectedEvent() {
			return exec(() -> showComponent(compositePeerBankAccounts));
		}

		@Override
		public boolean handleBankStatementsSelectedEvent() {
			return exec(() -> showComponent(compositeBankStatements));
		}

		@Override
		public boolean handleMandatesSelectedEvent() {
			return exec(() -> showComponent(compositeMandates));
		}

		@Override
		public boolean handleOwnBankAccountsSelectedEvent() {
			return exec(() -> showComponent(compositeOwnBankAccounts));
		}

		@Override
		public boolean handleDirectDebitContractsSelectedEvent() {
			return exec(() -> showComponent(compositeDirectDebitContracts));
		}

		@Override
		public boolean handleBackupsSelectedEvent() {
			return exec(() -> showComponent(compositeSnapshot));
		}

		@Override
		public boolean handleScheduledTasksSelectedEvent() {
			return exec(() -> showComponent(compositeScheduledTasks));
		}

		@Override
		public boolean handleExitSelectedEvent() {
			// Goes through shell.close, so the same close listener with its exit and backup checks
			// decides whether the window actually closes.
			Display.getDefault().syncExec(() -> shell.close());
			return true;
		}

		@Override
		public boolean handleSupportSelectedEvent() {
			return exec(() -> showComponent(compositeHelp));
		}

	}

	private void openManual() {

		final UiLanguage uiLanguage = UiLanguage.getLanguage();
		// Builds the manual URL for the current UI language and hands it to the operating system's
		// default handler.
		Program.launch(controller.getInjector().getInstance(URLFactory.class).getManualUrl(uiLanguage).toString());
	}

	@SuppressWarnings("unused")
	private void openSettingsDialog() {

		DomainObjectEditorDialog<ApplicationSettings> dlg = new DomainObjectEditorDialog<ApplicationSettings>(
				getShell(), SWT.NONE, controller.getApplicationSettingsDao().getApplicationSettings(), controller) {

			@Override
			protected void onAdvancedPressed() {
				// Open additional options dialog
				ApplicationSettingsAdvancedDialog dlg = controller.getInjector()
						.getInstance(ApplicationSettingsAdvancedGuiFactory.class)
						.createApplicationSettingsAdvancedDialog(getShell(), SWT.None);
				dlg.open();
			}
		};
		dlg.setUseAdvancedButton(true);
		dlg.open();
	}

	/**
	 * Called on the UI thread through syncExec from the update task.
	 */
	protected void openUpdateGui() {
		final UpdaterGui updaterGui = controller.getInjector().getInstance(UpdaterGuiFactory.class)
				.createUpdaterGui(getShell());
		updaterGui.open();
	}

	/**
	 * Called on the UI thread; the messages passed in are detached entities that the caller merges
	 * back afterwards.
	 */
	protected void openMessagesGui(List<Message> messages) {
		CustomMessageGui messageGui = new CustomMessageGui(getShell(), messages, controller);
		messageGui.open();
	}

	public Shell getShell() {
		return shell;
	}

	public void stop() {
		// syncExec also works when called from a non-UI thread; closing raises the SWT.Close
		// listener, and once the shell is disposed the event loop in open exits.
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				shell.close();
			}
		});
	}

	public Display getDisplay() {
		return display;
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	/** get the bounds of the corresponding monitor for the given shell */
	public static Rectangle getDefaultBounds(Composite shell) {
		Monitor monitor = null;
		// On GTK the monitor whose client area contains the mouse cursor is used; if none contains
		// it, the fallback below applies.
		if (SWT.getPlatform().equals("gtk")) {
			// On GTK, use the monitor where the cursor currently is, so
			// the shell appears on the monitor the user is currently using.
			Point cursor = shell.getDisplay().getCursorLocation();
			for (Monitor m : shell.getDisplay().getMonitors()) {
				if (m.getClientArea().contains(cursor)) {
					monitor = m;
					break;
				}
			}
		}

		// Otherwise the parent's monitor is used, or for a top-level shell the primary monitor.
		if (null == monitor) {
			Composite parent = shell.getParent();
			if (null != parent) {
				monitor = parent.getMonitor();
			} else {
				monitor = shell.getDisplay().getPrimaryMonitor();
			}
		}

		return monitor.getClientArea();
	}

	/**
	 * Opens the support URL with the operating system's default handler.
	 */
	public static void launchSupport(SupportService supportService) {
		URL url = supportService.getSupportURL();
		Program.launch(url.toExternalForm());
	}

}

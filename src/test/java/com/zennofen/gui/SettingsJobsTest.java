/*
 * Drives the program's backup, settings, licence, about and help views and dialogs on the SWT
 * display, with a fresh program injector over a temporary data directory for each test. A test
 * builds a view on a shell and calls act with a step that opens modal dialogs and a queue of
 * replies. A self-rescheduling timer, answer, runs inside those dialogs' modal loops and hands
 * each newly shown dialog to the next reply. Any failure goes through stop, which keeps the first
 * one and disposes every shell so the modal loops return; inRealm or act then rethrows it on the
 * test thread.
 */
package com.zennofen.gui;

import static com.zennofen.gui.GuiTestSupport.all;
import static com.zennofen.gui.GuiTestSupport.press;
import static org.eclipse.jface.dialogs.IDialogConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.inject.Injector;
import com.zennofen.controller.Controller;
import com.zennofen.dao.*;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.*;
import com.zennofen.gui.about.AboutDialog;
import com.zennofen.gui.backup.SnapshotCompositeGuiFactory;
import com.zennofen.gui.help.HelpCompositeGuiFactory;
import com.zennofen.gui.license.*;
import com.zennofen.license.*;
import com.zennofen.license.update.*;
import com.zennofen.service.BackupService;
import com.zennofen.service.UpdateService;
import com.zennofen.stub.UpdaterStandIn;
import jakarta.persistence.EntityManager;
import jakarta.xml.ws.Endpoint;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Backups, settings, licence dialogs and help, through the views and dialogs, behind the licence */
@Timeout(120)
class SettingsJobsTest {

	/**
	 * Handed to the program injector as its data directory; backup files, the online-backup
	 * folder, the db folder and the preferences file are all looked up under it.
	 */
	@TempDir
	Path dataDir;
	private Injector injector;
	private LicenseDao licenses;
	private Display display;
	private Shell shell;
	/**
	 * Replies waiting for dialogs, taken from the head by answer; act adds to the tail and expects
	 * the queue empty again once its step returns.
	 */
	private final Deque<Consumer<Shell>> answers = new ArrayDeque<>();
	/**
	 * Shells whose reply is still running: a reply that presses a button can open a nested modal
	 * dialog whose own loop fires answer again, and this set keeps that call from handing the
	 * outer dialog a second reply.
	 */
	private final Set<Shell> busy = new HashSet<>();
	private Throwable failure;
	/**
	 * Set by the display's Close listener instead of letting a shell close, so a test can check
	 * that the program tried to end.
	 */
	private boolean closeAsked;

	/**
	 * Like Runnable but allowed to throw checked exceptions, so test bodies can do file I/O inside
	 * inRealm.
	 */
	interface Body {
		void run() throws Exception;
	}

	@BeforeEach
	void start() throws Exception {
		System.setProperty(Controller.TEST_MODE, "true"); // the file dialog becomes an input dialog
		// Port 0 yields a port that is free at that moment; the socket is closed before the URL is
		// built, so the program's base URL names a port on this machine.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty(URLFactoryModule.PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + "/zennofen/");
		}
		injector = GuiTestSupport.programInjector(dataDir);
		licenses = injector.getInstance(LicenseDao.class);
		display = Display.getDefault();
		// The assignment inside the expression sets closeAsked to true and the negation makes doit
		// false, so every Close event is vetoed and only recorded.
		display.addListener(SWT.Close, e -> e.doit = !(closeAsked = true));
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		display.timerExec(200, this::answer);
		// After 90 s any dialog still open fails the test through stop, whose disposal of the
		// shells lets a stuck modal loop return before the class-wide 120 s timeout.
		display.timerExec(90_000, () -> stop(new AssertionError("still open")));
	}

	@AfterEach
	void end() {
		GuiTestSupport.close(display, injector);
		// Cleared so later tests don't inherit test mode or the local URL.
		System.clearProperty(Controller.TEST_MODE);
		System.clearProperty(URLFactoryModule.PROPERTY);
	}

	@Test
	void snapshotMadeUploadedWithANewPasswordChangedAndRestoredFromTheOnlineBackup() throws Throwable {
		final License license = licenses.getLicense();
		license.setSerial("ZF-1");
		// The serial ZF-1 also names the licence's folder under online-backup, which is counted
		// below.
		license.getFeatures().setOnlineBackup(true);
		licenses.merge(license);
		final Path file = dataDir.resolve("mine.ibc");
		inRealm(() -> {
			final Composite view = injector.getInstance(SnapshotCompositeGuiFactory.class).createSnapshotComposite(shell, SWT.NONE);
			shell.open();
			act(() -> press(view, Messages.SnapshotComposite_btnCreate_text), enter(FileDialogDelegator.TEST_DIALOG_TITLE,
					file.toString()), reply(Messages.MainWindow_backupSuccessfulTitle, Messages.MainWindow_backupSuccessfulText, OK_LABEL));
			assertTrue(Files.size(file) > 0, "backup file");
			// Upload needs a selected snapshot row; the password dialog then has two editable
			// fields, the new password and its repeat.
			act(() -> press(selected(view), Messages.SnapshotComposite_btnUpload_text), enter(Messages.ChangePasswordDialog_title,
					"secret1", "secret1"), reply(Messages.SnapshotComposite_backupUploadCompleted_title,
							Messages.SnapshotComposite_backupUploadCompleted_text, OK_LABEL));
			assertEquals(1, dataDir.resolve("online-backup/ZF-1/snapshots").toFile().list().length, "uploaded");
			// Changing the password takes three fields: old, new and repeat.
			act(() -> press(view, Messages.SnapshotComposite_btnChangePassword_text), enter(Messages.ChangePasswordDialog_title,
					"secret1", "secret2", "secret2"), reply(Messages.SnapshotComposite_changePasswordSuccess_title,
							Messages.SnapshotComposite_changePasswordSuccess_text, OK_LABEL));
			Files.delete(file); // restored from the online backup with the changed password
			// Restore is confirmed, then the password is asked for in a dialog with an empty
			// title, then success is reported.
			act(() -> press(selected(view), Messages.SnapshotComposite_btnRestore_text), reply(
					Messages.SnapshotComposite_restoreConfirm_title, Messages.SnapshotComposite_restoreConfirm_text, YES_LABEL),
					enter("", "secret2"), reply(Messages.SnapshotComposite_restoreCompleted_title,
							Messages.SnapshotComposite_restoreCompleted_text, OK_LABEL));
			// The restored data lands in the database's staging directory, not the live one; a
			// service.properties there shows a Derby database was written.
			assertTrue(Files.isRegularFile(dataDir.resolve("db").resolve(DerbyDatabase.STAGING_DIR).resolve("service.properties")));
			assertTrue(closeAsked, "the program ends to restart with the restored data");
		});
	}

	@Test
	void anEmptyMasterKeyPasswordReplacedByResettingTheKeyBeforeAnUpload() throws Throwable {
		final License license = licenses.getLicense();
		license.setSerial("ZF-1");
		license.getFeatures().setOnlineBackup(true);
		licenses.merge(license);
		injector.getInstance(BackupService.class).resetMasterKeyPassword(""); // a master key with the empty password
		inRealm(() -> {
			final Composite view = injector.getInstance(SnapshotCompositeGuiFactory.class).createSnapshotComposite(shell, SWT.NONE);
			shell.open();
			act(() -> press(view, Messages.SnapshotComposite_btnCreate_text), enter(FileDialogDelegator.TEST_DIALOG_TITLE,
					dataDir.resolve("mine.ibc").toString()), reply(Messages.MainWindow_backupSuccessfulTitle, "", OK_LABEL));
			// The upload is refused with a warning first; the next reply then handles the password
			// dialog that follows it.
			act(() -> press(selected(view), Messages.SnapshotComposite_btnUpload_text), reply(
					Messages.SnapshotComposite_emptyPasswordForbidden_title, "", OK_LABEL), s -> {
						// The reset checkbox sits behind the Advanced button; it is taken as the
						// first check-style button and its Selection is fired by hand, since
						// setSelection sends no event.
						press(s, Messages.BtnAdvanced_text);
						final Button reset = all(s, Button.class).filter(b -> (b.getStyle() & SWT.CHECK) != 0).findFirst().orElseThrow();
						reset.setSelection(true);
						reset.notifyListeners(SWT.Selection, new Event());
						// With the reset chosen, enter expects exactly two editable fields: the
						// new password and its repeat.
						enter(Messages.ChangePasswordDialog_title, "secret1", "secret1").accept(s);
					}, reply(Messages.ChangePasswordDialog_resetMasterKeyConfirm_title, "", YES_LABEL), reply(
							Messages.SnapshotComposite_changePasswordSuccess_title, "", OK_LABEL));
			assertTrue(injector.getInstance(BackupService.class).getRemoteMasterKey().verifyPassword("secret1"), "key reset");
		});
	}

	@Test
	void aBackupFileWithoutADatabaseNotRestored() throws Throwable {
		final Path file = dataDir.resolve("mine.ibc");
		inRealm(() -> {
			final Composite view = injector.getInstance(SnapshotCompositeGuiFactory.class).createSnapshotComposite(shell, SWT.NONE);
			shell.open();
			act(() -> press(view, Messages.SnapshotComposite_btnCreate_text), enter(FileDialogDelegator.TEST_DIALOG_TITLE,
					file.toString()), reply(Messages.MainWindow_backupSuccessfulTitle, "", OK_LABEL));
			// Overwrites the real backup with plain text so the restore has to fail on reading it.
			Files.writeString(file, "no backup");
			act(() -> press(selected(view), Messages.SnapshotComposite_btnRestore_text), reply(
					Messages.SnapshotComposite_restoreConfirm_title, "", YES_LABEL), reply(
							Messages.SnapshotComposite_restoreFailed_title, Messages.SnapshotComposite_restoreFailed_text, OK_LABEL));
			assertFalse(closeAsked, "the program goes on with its data");
		});
	}

	@Test
	void settingsAndDefaultViewStoredAndTheLicenceRemovedInTheAdvancedSettings() throws Throwable {
		injector.getInstance(ApplicationSettingsDao.class).getApplicationSettings(); // as App's start makes them
		inRealm(() -> {
			final Composite view = injector.getInstance(SettingsCompositeGuiFactory.class).createSettingsComposite(shell, SWT.NONE);
			// Combos are picked by enum ordinal, so this relies on each combo listing its values
			// in enum order.
			select(view, "uiLanguage", UiLanguage.nl);
			select(view, "updateFrequency", UpdateFrequency.WEEKLY);
			select(view, "backupReminderFrequency", BackupReminderFrequency.MONTHLY);
			select(view, "defaultView", MainWindowView.BACKUPS);
			press(view, Messages.SettingsComposite_btnSave_text);
			// Clearing the persistence context and the shared cache makes the next read come from
			// the database, showing that Save wrote it.
			final EntityManager em = injector.getInstance(EntityManager.class);
			em.clear();
			em.getEntityManagerFactory().getCache().evictAll();
			final ApplicationSettings stored = injector.getInstance(ApplicationSettingsDao.class).getApplicationSettings();
			assertEquals(List.of(UiLanguage.nl, UpdateFrequency.WEEKLY, BackupReminderFrequency.MONTHLY), List.of(stored
					.getUiLanguage(), stored.getUpdateFrequency(), stored.getBackupReminderFrequency()));
			// The default view is kept in the preferences file under the data directory, not in
			// the settings entity.
			assertEquals(MainWindowView.BACKUPS, new GuiPreferencesManagerImpl(dataDir.resolve("preferences").toFile())
					.getDefaultMainWindowView());
			act(() -> injector.getInstance(ApplicationSettingsAdvancedGuiFactory.class).createApplicationSettingsAdvancedDialog(
					shell, SWT.NONE).open(), s -> press(s, Messages.LicenseComposite_removeLicense), reply(
							Messages.LicenseComposite_removeLicense_title, Messages.LicenseComposite_removeLicense_text, OK_LABEL),
					s -> press(s, OK_LABEL));
			assertNull(licenses.getLicense(), "licence removed");
		});
	}

	@Test
	void keyLicenceFileAndTransferRefusedNoUpdateNoMessagesAboutAndQuickSupport() throws Throwable {
		final Endpoint endpoint = UpdaterStandIn.publish();
		final License license = licenses.getLicense();
		license.setUserKey("ZF-OLD");
		license.setSerial("ZF-1");
		license.getFeatures().setOnlineBackup(true); // the licence transfer goes through the online backup
		licenses.merge(license);
		final Path file = dataDir.resolve("zennofen.lic");
		Files.writeString(file, license.toJson());
		try {
			inRealm(() -> { // the register dialog as App.register(true) opens it
				act(() -> new RegisterDialog(shell, licenses, injector.getInstance(UpdateService.class), injector.getInstance(
						ZennofenWsClient.class), injector, false, true).open(), s -> {
							all(s, Text.class).findFirst().orElseThrow().setText("ABCD-EFGH");
							press(s, OK_LABEL);
						}, reply(Messages.RegisterComposite_InvalidUserKey_title, Messages.RegisterComposite_InvalidUserKey_text,
								OK_LABEL), s -> {
									// Ctrl+L sent as a KeyDown on the dialog's shell opens the
									// licence file prompt.
									final Event ctrlL = new Event();
									ctrlL.stateMask = SWT.CTRL;
									ctrlL.keyCode = 'l';
									s.notifyListeners(SWT.KeyDown, ctrlL);
								}, enter(FileDialogDelegator.TEST_DIALOG_TITLE, file.toString()), reply(
										Messages.LicenseDialog_invalidLicense_title, Messages.LicenseDialog_invalidLicense_text,
										OK_LABEL), s -> press(s, CANCEL_LABEL));
				// Neither refused key nor refused file changes the stored user key.
				assertEquals("ZF-OLD", licenses.getLicense().getUserKey(), "the licence is kept");
				final String version = Messages.AboutDialog_lblVersion_text + " " + VersionInfo.getVersion() + ", "
						+ Messages.getEnumTranslation(Product.DEMO) + " " + Messages.AboutDialog_lblEdition_text;
				act(() -> new AboutDialog(shell, license).open(), reply(Messages.AboutDialog_title_text, version, OK_LABEL));
				final Composite help = injector.getInstance(HelpCompositeGuiFactory.class).createHelpComposite(shell, SWT.NONE);
				assertTrue(texts(help).contains(version), "about tab");
				act(() -> press(help, Messages.SettingsComposite_checkForUpdates_text), reply(
						Messages.UpdateConfirmationDialog_title_text, Messages.UpdateConfirmationDialog_updateMessageNoUpdate_text,
						OK_LABEL));
				// Exactly one table in the help view, and it holds no rows.
				assertEquals(List.of(0), all(help, Table.class).map(Table::getItemCount).toList(), "no messages");
				// Of the two support buttons only remote assistance is present.
				assertEquals(List.of(Messages.HelpComposite_RemoteAssistance), all(help, Button.class).map(Button::getText)
						.filter(t -> t.equals(Messages.HelpComposite_RemoteAssistance) || t.equals(
								Messages.HelpComposite_DownloadQuickSupport_text)).toList(), "quick support not on this system");
				// The transfer form takes six fields; after the warning is accepted the transfer
				// is refused and the failure message shown.
				act(() -> press(help, Messages.SettingsComposite_licenseTransfer_text), enter(
						Messages.SettingsComposite_licenseTransfer_text, "Test BV", "Jan", "jan@example.org", "jan@example.org",
						"secret1", "secret1"), reply(Messages.MainWindow_licenseTransferWarning_title,
								Messages.MainWindow_licenseTransferWarning_text, YES_LABEL), reply(
										Messages.MainWindow_licenseTransferFailed_title,
										Messages.MainWindow_licenseTransferFailed_text, OK_LABEL));
				assertNotNull(licenses.getLicense(), "a refused transfer keeps the licence");
			});
		} finally {
			endpoint.stop();
		}
	}

	/** Runs the test's steps in the data binding realm, as MainWindow runs; the first failure counts */
	private void inRealm(final Body body) throws Throwable {
		// Runs synchronously; anything thrown is routed to stop, so shells are disposed and the
		// failure is rethrown once the realm returns.
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
			try {
				body.run();
			} catch (final Throwable t) {
				stop(t);
			}
		});
		if (null != failure) {
			throw failure;
		}
	}

	/** Runs a step that opens modal dialogs, answered in turn by the replies */
	@SafeVarargs
	private void act(final Runnable step, final Consumer<Shell>... replies) {
		// Replies are queued before the step runs, because the step blocks in the first dialog's
		// modal loop where answer must find them.
		answers.addAll(List.of(replies));
		step.run();
		if (null != failure) {
			// The throw reaches inRealm's catch, where stop keeps the original failure rather than
			// this wrapper.
			throw new AssertionError(failure);
		}
		// A leftover reply means a dialog the test expected never appeared.
		assertEquals(List.of(), List.copyOf(answers), "dialogs not shown");
	}

	/** Answers the dialog that is shown and not yet being answered, from a timer of its modal loop */
	private void answer() {
		if (display.isDisposed()) return;
		// Rescheduled before answering, because the reply may open a modal dialog and the next
		// tick has to fire inside that nested loop.
		display.timerExec(200, this::answer);
		// Only visible JFace windows count, progress dialogs are left alone, and shells already
		// being answered are skipped; at most one dialog is answered per tick.
		Stream.of(display.getShells()).filter(s -> s.isVisible() && s.getData() instanceof Window && !(s
				.getData() instanceof ProgressMonitorDialog) && !busy.contains(s)).findFirst().ifPresent(s -> {
					busy.add(s);
					try {
						assertFalse(answers.isEmpty(), "unexpected dialog " + s.getText() + ": " + texts(s));
						answers.poll().accept(s);
					} catch (final Throwable t) {
						stop(t);
					} finally {
						busy.remove(s);
					}
				});
	}

	private Consumer<Shell> reply(final String title, final String text, final String button) {
		return s -> {
			// The text check is a substring test, so an empty expected text accepts any message.
			assertEquals(title, s.getText());
			assertTrue(texts(s).contains(text), text + " in " + texts(s));
			press(s, button);
		};
	}

	/** Fills the dialog's text fields in turn and presses OK */
	private Consumer<Shell> enter(final String title, final String... values) {
		return s -> {
			assertEquals(title, s.getText());
			// Only editable fields count, so read-only texts don't shift the order; their number
			// must equal the number of values.
			final List<Text> fields = all(s, Text.class).filter(Text::getEditable).toList();
			assertEquals(values.length, fields.size(), "fields of " + title);
			for (int i = 0; i < values.length; i++) {
				fields.get(i).setText(values[i]);
			}
			press(s, OK_LABEL);
		};
	}

	private void stop(final Throwable t) {
		// Disposing every shell, the test's own included, ends each modal loop so the blocked step
		// returns.
		failure = null == failure ? t : failure;
		if (!display.isDisposed()) {
			Stream.of(display.getShells()).forEach(Shell::dispose);
		}
	}

	/** Selects the view's first row */
	private static Composite selected(final Composite view) {
		final Table table = all(view, Table.class).findFirst().orElseThrow();
		// Selection is fired by hand so the view reacts to the new row; the view is returned for
		// chaining into press.
		table.setSelection(0);
		table.notifyListeners(SWT.Selection, new Event());
		return view;
	}

	private static void select(final Composite view, final String property, final Enum<?> value) {
		final Combo combo = all(view, Combo.class).filter(c -> property.equals(c.getData("org.eclipse.swtbot.widget.key")))
				.findFirst().orElseThrow(() -> new AssertionError("no field " + property));
		combo.select(value.ordinal());
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/** The texts that the control and its children show */
	private static String texts(final Control c) {
		// Labels, CLabels and Texts give their text, other controls an empty string, all joined
		// with line breaks; callers only test for substrings.
		return all(c, Control.class).map(k -> k instanceof Label l ? l.getText() : k instanceof CLabel l ? l.getText()
				: k instanceof Text t ? t.getText() : "").filter(Objects::nonNull).reduce("", (a, b) -> a + "\n" + b);
	}
}

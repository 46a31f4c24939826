/*
 * Starts the whole main window on an empty database and drives it from a timer that reschedules
 * itself while window.start() runs the event loop. On each tick, drive looks for a message dialog
 * first, then a wizard dialog, and otherwise falls back to the main window shell. The done list
 * records progress and also decides the next step, because each step acts only at a set list size.
 * Once the window is closed, the test checks the steps taken and reads back the contract and
 * account that the wizard stored. Failures go through stop, which disposes every shell so that
 * start returns.
 */
package com.zennofen.gui;

import static com.zennofen.gui.GuiTestSupport.find;
import static com.zennofen.gui.GuiTestSupport.press;
import static com.zennofen.gui.GuiTestSupport.type;
import static org.junit.jupiter.api.Assertions.*;

import com.google.common.eventbus.EventBus;
import com.google.inject.*;
import com.zennofen.controller.Initializer;
import com.zennofen.dao.*;
import com.zennofen.domain.*;
import com.zennofen.gui.backup.SnapshotComposite;
import com.zennofen.gui.bankaccounts.*;
import com.zennofen.gui.bankstatement.BankStatements;
import com.zennofen.gui.batch.*;
import com.zennofen.gui.help.HelpComposite;
import com.zennofen.gui.license.SettingsComposite;
import com.zennofen.gui.scheduledtasks.ScheduledTaskComposite;
import com.zennofen.gui.startup.*;
import com.zennofen.ui.ZennoFenUi;
import jakarta.persistence.EntityManager;

import javafx.embed.swt.FXCanvas;
import javafx.geometry.Bounds;
import java.nio.file.Path;
import java.util.*;
import java.util.List;
import java.util.stream.*;
import org.eclipse.jface.dialogs.*;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Behind the licence check, the start-up wizard on an empty database, then every view of the navigation */
class MainWindowTest {

	private static final String CREDITOR_ID = "DE98ZZZ09999999999", IBAN = "NL91ABNA0417164300";
	/**
	 * Maps each view to the composite class expected on top of the main window's stack after
	 * switching to it.
	 */
	private static final Map<MainWindowView, Class<?>> VIEWS = Map.ofEntries(
			Map.entry(MainWindowView.DIRECTDEBIT, DirectDebitBatchesComposite.class), Map.entry(MainWindowView.CREDITTRANSFER,
			CreditTransferBatchesComposite.class), Map.entry(MainWindowView.PEERBANKACCOUNTS, PeerBankAccounts.class),
			Map.entry(MainWindowView.GROUPS, PeerBankAccountGroupsComposite.class), Map.entry(MainWindowView.MANDATES,
			DirectDebitMandatesComposite.class), Map.entry(MainWindowView.BANKSTATEMENTS, BankStatements.class),
			Map.entry(MainWindowView.OWNBANKACCOUNTS, OwnBankAccounts.class), Map.entry(MainWindowView.DIRECTDEBITCONTRACTS,
			DirectDebitContractsComposite.class), Map.entry(MainWindowView.SCHEDULEDTASKS, ScheduledTaskComposite.class),
			Map.entry(MainWindowView.BACKUPS, SnapshotComposite.class), Map.entry(MainWindowView.SETTINGS,
			SettingsComposite.class), Map.entry(MainWindowView.SUPPORT, HelpComposite.class));

	@TempDir
	Path dataDir;
	private Display display;
	private Injector injector;
	private MainWindow window;
	/**
	 * The steps in the order they happened; drive also reads its size to decide which dialog or
	 * page is expected next.
	 */
	private final List<String> done = new ArrayList<>();
	private Throwable failure;

	@Test
	@Timeout(150)
	void wizardThenEveryViewOfTheNavigation() throws Exception {
		injector = GuiTestSupport.programInjector(dataDir); // an empty database: the start-up wizard runs first
		final Initializer initializer = injector.getInstance(Initializer.class);
		display = Display.getDefault();
		try {
			// Saved before the window starts; the first check on the main window is that this view
			// is shown.
			injector.getInstance(GuiPreferencesManager.class).saveDefaultMainWindowView(MainWindowView.BACKUPS);
			// The injector's UI binding is cast to MainWindow so the test can reach its shell.
			window = (MainWindow) injector.getInstance(ZennoFenUi.class);
			display.timerExec(200, this::drive);
			// After 90 s this fails with the steps done so far and a description of every open
			// shell.
			display.timerExec(90_000, () -> stop(new AssertionError(done + " still open: " + describe(display.getShells()))));
			try {
				// Returns only when the event loop ends, after the test closes the main window or
				// stop disposes the shells.
				window.start();
			} catch (final Exception e) {
				stop(e);
			}
			// Wrapped in an AssertionError so a checked failure can leave this method.
			if (null != failure) throw new AssertionError(failure);
			assertEquals(List.of("contract", "account", "saved", "views", "backup reminder"), done);
			injector.getInstance(EntityManager.class).clear(); // read back from the tables
			injector.getInstance(EntityManager.class).getEntityManagerFactory().getCache().evictAll();
			final List<DirectDebitContract> contracts = injector.getInstance(DirectDebitContractDao.class).findAll();
			final List<OwnBankAccount> accounts = injector.getInstance(OwnBankAccountDao.class).findAll();
			// One contract and one account must be stored, with the values typed in the wizard,
			// and the account must point at that contract.
			assertEquals(List.of(1, 1, CREDITOR_ID, IBAN, contracts.get(0).getId()), List.of(contracts.size(), accounts.size(),
					contracts.get(0).getCreditorId(), accounts.get(0).getIban(), accounts.get(0).getDirectDebitContract().getId()));
		} finally {
			if (!display.isDisposed()) {
				Stream.of(display.getShells()).forEach(Shell::dispose);
				// The display is disposed even after a failure, so a later GUI test can create a
				// new one.
				display.dispose();
			}
			// Runs in finally, so the initializer is stopped on both success and failure.
			initializer.stop();
		}
	}

	/** Acts on what the screen shows; reschedules first, as a button may open a modal dialog that runs its own loop */
	private void drive() {
		// Rescheduled first; the press at the end of a step may open a modal dialog, and ticks
		// keep firing inside its loop.
		display.timerExec(200, this::drive);
		try {
			final List<Shell> shells = List.of(display.getShells());
			// Nothing to do before the first shell exists or after a failure.
			if (shells.isEmpty() || null != failure) {
				return;
			}
			// Message dialogs are answered before wizards, so a message shown above the wizard is
			// handled first.
			final Shell top = Stream.of(MessageDialog.class, WizardDialog.class).flatMap(type -> shells.stream().filter(
					s -> type.isInstance(s.getData()))).findFirst().orElse(window.getShell());
			if (top.getData() instanceof MessageDialog) {
				// The saved message is expected only after the contract and account steps (size
				// 2), and the reminder only after the views (size 4).
				final boolean saved = top.getText().equals(Messages.StartupWizard_changesSaved_title) && done.size() == 2;
				final boolean reminder = top.getText().equals(Messages.MainWindow_backupNotification_title) && done.size() == 4;
				// Any other message dialog, or an expected one at the wrong step, fails the test.
				assertTrue(saved || reminder, "unexpected dialog: " + describe(top));
				done.add(saved ? "saved" : "backup reminder");
				// OK closes the saved message; No answers the backup reminder.
				press(top, saved ? IDialogConstants.OK_LABEL : IDialogConstants.NO_LABEL);
			} else if (top.getData() instanceof WizardDialog wizard) {
				// The size checks let each wizard page be filled only once, although drive runs
				// every 200 ms while the page is shown.
				if (wizard.getCurrentPage() instanceof DirectDebitContractPage && done.isEmpty()) {
					type(top, "creditorId", "DE97ZZZ09999999999"); // wrong check digits: the wizard goes on to nothing
					// Neither Next nor Finish may be enabled while the creditor id is invalid.
					assertFalse(Stream.of(IDialogConstants.NEXT_LABEL, IDialogConstants.FINISH_LABEL).anyMatch(label -> find(top,
							Button.class, b -> label.equals(b.getText())).orElseThrow().isEnabled()), "Next or Finish after a wrong id");
					type(top, "creditorId", CREDITOR_ID);
					type(top, "name", "Test BV");
					done.add("contract");
					press(top, IDialogConstants.NEXT_LABEL);
				} else if (wizard.getCurrentPage() instanceof OwnBankAccountPage && done.size() == 1) {
					// Reached only after the contract step (size 1); Finish stores both objects.
					type(top, "name", "Test BV");
					type(top, "iban", IBAN);
					type(top, "bic", "ABNANL2A");
					done.add("account");
					press(top, IDialogConstants.FINISH_LABEL);
				}
			} else if (top == window.getShell() && top.isVisible() && done.size() == 3) {
				// Runs once, on the first tick that shows the visible main window after the saved
				// message (size 3).
				done.add("views");
				final StackLayout stack = find(top, Composite.class, c -> c.getLayout() instanceof StackLayout).map(
						c -> (StackLayout) c.getLayout()).orElseThrow();
				assertInstanceOf(VIEWS.get(MainWindowView.BACKUPS), stack.topControl, "default view of the GUI preferences");
				// a click on a link of the JavaFX navigation panel reaches the main window
				final FXCanvas navigation = find(top, FXCanvas.class, c -> true).orElseThrow();
				// The link's bounds in scene coordinates; their centre is used as the event
				// position.
				final Bounds link = navigation.getScene().lookup("#linkOwnBankAccounts").localToScene(
						navigation.getScene().lookup("#linkOwnBankAccounts").getBoundsInLocal());
				for (final int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
					final Event event = new Event();
					event.x = (int) link.getCenterX();
					event.y = (int) link.getCenterY();
					// Mouse move carries no button; mouse down and mouse up carry button 1.
					event.button = SWT.MouseMove == type ? 0 : 1;
					navigation.notifyListeners(type, event);
					for (final long end = System.currentTimeMillis() + 150; System.currentTimeMillis() < end;) {
						display.readAndDispatch(); // JavaFX handles the event in its pulse
					}
				}
				assertInstanceOf(OwnBankAccounts.class, stack.topControl, "view after the click");
				final Set<Control> shown = new HashSet<>(); // each view its own composite
				for (final MainWindowView view : MainWindowView.values()) {
					// The check comes right after post, so the view switch must be handled while
					// post runs.
					injector.getInstance(EventBus.class).post(new MainWindowChangeViewCommand(view));
					assertInstanceOf(VIEWS.get(view), stack.topControl, view.name());
					assertTrue(stack.topControl.isVisible(), view.name());
					// Set.add returns false for a composite seen before, so two views sharing one
					// composite fail here.
					assertTrue(shown.add(stack.topControl), view.name());
					// A table without columns still has text at index 0, hence at least one column
					// index is searched for the stored IBAN.
					assertTrue(view != MainWindowView.OWNBANKACCOUNTS || find(stack.topControl, Table.class, t -> Stream.of(
							t.getItems()).anyMatch(i -> IntStream.range(0, Math.max(1, t.getColumnCount())).anyMatch(
									n -> IBAN.equals(i.getText(n))))).isPresent(), "the stored account is listed");
				}
				// Closing the main shell ends the loop in start.
				top.close();
			}
		} catch (final Throwable t) {
			stop(t);
		}
	}

	/** Keeps the first failure and disposes every shell, which ends the dialogs' and the main window's loops */
	private void stop(final Throwable t) {
		// Only the first failure is kept; disposing the shells makes every nested modal loop and
		// start return.
		failure = null == failure ? t : failure;
		if (!display.isDisposed()) {
			Stream.of(display.getShells()).forEach(Shell::dispose);
		}
	}

	private static String describe(final Shell... shells) {
		// Each shell is described by its title and the first non-empty label under it, usually the
		// message text.
		return Stream.of(shells).map(s -> s.getText() + " " + find(s, Label.class, l -> !l.getText().isEmpty()).map(
				Label::getText).orElse("")).collect(Collectors.joining("; "));
	}
}

package com.zennofen.gui;

import static com.zennofen.gui.GuiTestSupport.find;
import static com.zennofen.gui.GuiTestSupport.press;
import static org.junit.jupiter.api.Assertions.*;

import com.google.inject.Injector;
import com.zennofen.controller.Controller;
import com.zennofen.dao.*;
import com.zennofen.domain.*;
import com.zennofen.gui.bankaccounts.*;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import jakarta.persistence.EntityManager;
import jakarta.persistence.RollbackException;
import java.sql.SQLNonTransientConnectionException;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.function.*;
import java.util.stream.*;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.dialogs.*;
import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * The views of own bank accounts, direct debit contracts, the address book and the mandates,
 * created as MainWindow creates them, each adding an object through its New button and editor dialog; the imports
 * of own bank accounts and the address book through the views' Import with its dialogs answered.
 */
@Timeout(120)
class AccountsJobsTest {

	/**
	 * Editor fields carry their property name as data under KEY, found by field.
	 */
	private static final String KEY = "org.eclipse.swtbot.widget.key", IBAN = "NL91ABNA0417164300",
			PEER_IBAN = "DE89370400440532013000", CREDITOR_ID = "DE98ZZZ09999999999";

	@TempDir
	Path dataDir;
	private Injector injector;
	private Controller controller;
	private Display display;
	private Shell shell;
	private Throwable failure;

	@BeforeEach
	void start() throws Exception {
		injector = GuiTestSupport.programInjector(dataDir);
		controller = injector.getInstance(Controller.class);
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		// After 60 s every shell is disposed with an error naming the open shells, so a dialog
		// left open fails the test well within @Timeout(120).
		display.timerExec(60_000, () -> stop(new AssertionError("still open: " + Stream.of(display.getShells()).map(
				Shell::getText).collect(Collectors.joining("; ")))));
	}

	@AfterEach
	void end() {
		// imported sets TEST_MODE; clearing it keeps it from the next test.
		System.clearProperty(Controller.TEST_MODE);
		GuiTestSupport.close(display, injector);
	}

	@Test
	void ownBankAccountAddedThroughTheViewAndAnInvalidIbanRefused() {
		final OwnBankAccounts view = injector.getInstance(OwnBankAccountsGuiFactory.class).createOwnBankAccounts(shell,
				SWT.NONE, injector.getInstance(OwnBankAccountDao.class).getAll());
		withDialog(view, Messages.BankAccounts_btnNew_text, editing(OwnBankAccount.class), dlg -> {
			type(dlg, "name", "Test BV");
			type(dlg, "iban", "NL91ABNA0417164301"); // wrong check digits
			// An invalid IBAN disables OK and marks the field with a tooltip.
			assertFalse(button(dlg, IDialogConstants.OK_LABEL).isEnabled(), "OK with an invalid IBAN");
			assertNotNull(field(dlg, "iban").getToolTipText(), "the IBAN field is marked");
			press(dlg, IDialogConstants.CANCEL_LABEL);
		});
		// Cancelling must leave no stored account, although New had created one for the editor.
		assertEquals(0, readBack(OwnBankAccountDao.class).size(), "a cancelled account is removed");
		withDialog(view, Messages.BankAccounts_btnNew_text, editing(OwnBankAccount.class), dlg -> {
			type(dlg, "name", "Test BV");
			type(dlg, "iban", IBAN);
			type(dlg, "bic", "ABNANL2A");
			press(dlg, IDialogConstants.OK_LABEL);
		});
		final List<OwnBankAccount> stored = readBack(OwnBankAccountDao.class);
		// Values are listed per account as name, IBAN, BIC.
		assertEquals(List.of("Test BV", IBAN, "ABNANL2A"), stored.stream().flatMap(a -> Stream.of(a.getName(), a.getIban(),
				a.getBic())).toList());
		assertTrue(listed(view, IBAN), "the view lists the account");
	}

	@Test
	void contractAddedThroughTheViewAndAnEmptyCreditorIdRefused() {
		final DirectDebitContractsComposite view = injector.getInstance(DirectDebitContractsCompositeGuiFactory.class)
				.createDirectDebitContractsComposite(shell, SWT.NONE);
		withDialog(view, Messages.DirectDebitContractsDialog_btnNewButton_text, editing(DirectDebitContract.class), dlg -> {
			type(dlg, "name", "Test BV");
			type(dlg, "creditorId", "");
			// An empty creditor id disables OK until a valid one is typed.
			assertFalse(button(dlg, IDialogConstants.OK_LABEL).isEnabled(), "OK without a creditor id");
			assertNotNull(field(dlg, "creditorId").getToolTipText(), "the creditor id field is marked");
			type(dlg, "creditorId", CREDITOR_ID);
			press(dlg, IDialogConstants.OK_LABEL);
		});
		final List<DirectDebitContract> stored = readBack(DirectDebitContractDao.class);
		assertEquals(List.of(CREDITOR_ID, "Test BV"), stored.stream().flatMap(c -> Stream.of(c.getCreditorId(), c.getName()))
				.toList());
		assertTrue(listed(view, CREDITOR_ID), "the view lists the contract");
	}

	@Test
	void peerBankAccountAddedThroughTheAddressBook() {
		final PeerBankAccounts view = new PeerBankAccounts(shell, SWT.NONE, controller, controller.getPeerBankAccountDao()
				.getAll());
		withDialog(view, Messages.BankAccounts_btnNew_text, editing(PeerBankAccount.class), dlg -> {
			type(dlg, "name", "Jan Jansen");
			type(dlg, "iban", PEER_IBAN);
			type(dlg, "bic", "COBADEFFXXX");
			press(dlg, IDialogConstants.OK_LABEL);
		});
		final List<PeerBankAccount> stored = readBack(PeerBankAccountDao.class);
		assertEquals(List.of("Jan Jansen", PEER_IBAN), stored.stream().flatMap(a -> Stream.of(a.getName(), a.getIban()))
				.toList());
		assertTrue(listed(view, PEER_IBAN), "the address book lists the account");
	}

	/** Through the address book's editor; the Mandates view's own New is tested below */
	@Test
	void mandateAddedToAPeerBankAccount() {
		// The mandate editor needs a contract; its creditor id is expected on the stored mandate.
		storeContract();
		final PeerBankAccounts view = new PeerBankAccounts(shell, SWT.NONE, controller, controller.getPeerBankAccountDao()
				.getAll());
		withDialog(view, Messages.BankAccounts_btnNew_text, editing(PeerBankAccount.class), dlg -> {
			type(dlg, "name", "Jan Jansen");
			type(dlg, "iban", PEER_IBAN);
			// Nested: the mandate dialog opens from the peer editor, its timer running inside that
			// dialog's loop.
			withDialog(dlg, Messages.BtnAdd_text, editing(DirectDebitMandate.class), mandate -> {
				type(mandate, "mandateReference", "M-001");
				press(mandate, IDialogConstants.OK_LABEL);
			});
			press(dlg, IDialogConstants.OK_LABEL);
		});
		final List<DirectDebitMandate> stored = readBack(DirectDebitMandateDao.class);
		assertEquals(List.of("M-001", PEER_IBAN, CREDITOR_ID), stored.stream().flatMap(m -> Stream.of(m.getMandateReference(),
				m.getDebtor().getIban(), m.getDirectDebitContract().getCreditorId())).toList());
		// The stored peer lists the mandate as well, so both sides of the link are stored.
		assertEquals(List.of("M-001"), readBack(PeerBankAccountDao.class).get(0).getMandates().stream().map(
				DirectDebitMandate::getMandateReference).toList());
	}

	/** The only direct debit contract, of Test BV */
	private void storeContract() {
		final DirectDebitContract contract = controller.getDirectDebitContractDao().newInstance();
		contract.setCreditorId(CREDITOR_ID);
		contract.setName("Test BV");
		controller.getDirectDebitContractDao().persist(contract);
	}

	@Test
	void ownBankAccountsImportedFromCsvWithAProfile() throws Exception {
		storeProfile(new OwnBankAccountImportProfile());
		final OwnBankAccounts view = injector.getInstance(OwnBankAccountsGuiFactory.class).createOwnBankAccounts(shell,
				SWT.NONE, injector.getInstance(OwnBankAccountDao.class).getAll());
		// The CSV header names match the stored profile's columns Naam, IBAN, BIC.
		final List<String> titles = imported(view, Files.writeString(dataDir.resolve("own.csv"), "Naam;IBAN;BIC\nTest BV;" + IBAN
				+ ";ABNANL2A\n"));
		assertEquals(List.of("Test BV " + IBAN + " ABNANL2A"), readBack(OwnBankAccountDao.class).stream().map(a -> a.getName() + " "
				+ a.getIban() + " " + a.getBic()).toList(), titles.toString());
	}

	/** A CSV file with a profile, then an address book of Mijn ING Zakelijk with mandates of the only contract */
	@Test
	void peerBankAccountsImportedFromCsvAndIngAddressBook() throws Exception {
		storeProfile(new PeerBankAccountImportProfile());
		storeContract();
		final PeerBankAccounts view = new PeerBankAccounts(shell, SWT.NONE, controller, controller.getPeerBankAccountDao()
				.getAll());
		final List<String> titles = new ArrayList<>();
		// The second file has a spaced IBAN, no BIC and a mandate column; it is stored without
		// spaces and with BIC ABNANL2A.
		for (final String csv : List.of("Naam;IBAN;BIC\nJan Jansen;" + PEER_IBAN + ";COBADEFFXXX\n",
				"Naam;IBAN;BIC;Machtigingskenmerk\nP. Bakker;NL91 ABNA 0417 1643 00;;M-ING-2\n")) {
			// The file is written just before its import, so a repeated name still holds the
			// current CSV.
			titles.addAll(imported(view, Files.writeString(dataDir.resolve(titles.size() + ".csv"), csv)));
		}
		// Sorted, as the stored order is not fixed.
		assertEquals(List.of("Jan Jansen " + PEER_IBAN + " COBADEFFXXX", "P. Bakker " + IBAN + " ABNANL2A"), readBack(
				PeerBankAccountDao.class).stream().map(a -> a.getName() + " " + a.getIban() + " " + a.getBic()).sorted().toList(),
				titles.toString());
		// Only the second file brings a mandate, linked to the only stored contract.
		assertEquals(List.of("M-ING-2 " + IBAN + " " + CREDITOR_ID), readBack(DirectDebitMandateDao.class).stream().map(m -> m
				.getMandateReference() + " " + m.getDebtor().getIban() + " " + m.getDirectDebitContract().getCreditorId()).toList());
	}

	/** Stored once: a merged copy of the new mandate was inserted beside the mandate in its debtor's list */
	@Test
	void mandateAddedThroughTheMandatesView() {
		storeContract();
		final PeerBankAccount peer = controller.getPeerBankAccountDao().newInstance();
		peer.setName("Jan Jansen");
		peer.setIban(PEER_IBAN);
		controller.getPeerBankAccountDao().persist(peer);
		final Composite view = injector.getInstance(DirectDebitMandatesCompositeGuiFactory.class).createDirectDebitMandatesComposite(
				shell, SWT.NONE);
		withDialog(view, Messages.DirectDebitMandatesDialog_btnNewButton_text, editing(DirectDebitMandate.class), dlg -> {
			type(dlg, "mandateReference", "M-001");
			for (final String property : List.of("debtor", "directDebitContract")) {
				final Combo combo = (Combo) field(dlg, property);
				// One peer and one contract are stored, so index 0 is each; select raises no
				// Selection event, hence the notify.
				combo.select(0);
				combo.notifyListeners(SWT.Selection, new Event());
			}
			press(dlg, IDialogConstants.OK_LABEL);
		});
		assertEquals(List.of("M-001 " + PEER_IBAN + " " + CREDITOR_ID), readBack(DirectDebitMandateDao.class).stream().map(m -> m
				.getMandateReference() + " " + m.getDebtor().getIban() + " " + m.getDirectDebitContract().getCreditorId()).toList());
		assertTrue(listed(view, "M-001"), "the view lists the mandate");
	}

	/** A save or a removal that fails for another reason than an integrity violation is reported all the same */
	@Test
	void failedSaveOrRemovalIsReported() {
		// A lost connection, no integrity violation, which must be reported all the same.
		final DatabaseException lost = DatabaseException.sqlException(new SQLNonTransientConnectionException("connection lost"));
		final List<String> titles = new ArrayList<>();
		// Closes every open MessageDialog shell, keeping its title.
		final Runnable answer = () -> Stream.of(display.getShells()).filter(s -> s.getData() instanceof MessageDialog).forEach(s -> {
			titles.add(s.getText());
			s.close();
		});
		// Three failures: save with lost connection, removal with lost connection, removal with
		// IllegalStateException.
		for (final Runnable failure : List.<Runnable>of(() -> controller.getErrorMessageHandler().handleRollbackException(
				new RollbackException(lost)), () -> controller.getErrorMessageHandler().handleRollbackException_remove(
				new RollbackException(lost)), () -> controller.getErrorMessageHandler().handleRollbackException_remove(
				new RollbackException(new IllegalStateException("closed"))))) {
			// Armed before each run, because the handler waits in its dialog's loop until the
			// timer closes it.
			display.timerExec(300, answer);
			failure.run();
		}
		// Three titles: one message dialog per failure.
		assertEquals(3, titles.size(), titles.toString());
	}

	/** Stores a profile of the columns Naam, IBAN and BIC, which the import profile dialog finds for the file */
	private void storeProfile(final BankAccountImportProfile profile) {
		profile.setImportProfileName("Test");
		profile.setSeparator(";");
		profile.setName("Naam");
		profile.setIban("IBAN");
		profile.setBic("BIC");
		injector.getInstance(ImportProfileDao.class).persist(profile);
	}

	/** Imports the file through the view's Import, every dialog answered by its default button; the titles shown */
	private List<String> imported(final Composite view, final Path file) {
		System.setProperty(Controller.TEST_MODE, "true"); // the file dialog asks for the path in an input dialog
		shell.open();
		final List<String> titles = new ArrayList<>();
		final Runnable answer = new Runnable() {
			@Override
			public void run() {
				// Re-arms itself every 200 ms, so dialogs shown one after another are all
				// answered.
				display.timerExec(200, this);
				for (final Shell s : display.getShells()) {
					// The test's shell, disposed or hidden shells and progress dialogs get no
					// answer.
					if (s == shell || s.isDisposed() || !s.isVisible() || s.getData() instanceof ProgressMonitorDialog) continue;
					// The input dialog of TEST_MODE is given the file's path.
					if (s.getData() instanceof InputDialog) find(s, Text.class, t -> true).orElseThrow().setText(file.toString());
					titles.add(s.getText());
					s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
				}
			}
		};
		display.timerExec(200, answer);
		// Data binding needs a default realm, as MainWindow provides.
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> press(view, Messages.BankAccounts_btnImport_text));
		// A negative delay cancels the re-armed timer once the import has returned.
		display.timerExec(-1, answer);
		return titles;
	}

	/** Whether a shell is the editor dialog of an object of the type */
	private static Predicate<Shell> editing(final Class<?> type) {
		// Matches only editor dialogs whose object is of the given type.
		return s -> s.getData() instanceof DomainObjectEditorDialog<?> d && type.isInstance(d.getObject());
	}

	/** Presses a button of the view, which opens a modal dialog; the handler acts on it from a timer of its loop */
	private void withDialog(final Composite view, final String label, final Predicate<Shell> isDialog,
			final Consumer<Shell> handler) {
		shell.open();
		// Shells open before the press, so the timer picks only the new dialog.
		final Set<Shell> before = Set.of(display.getShells());
		// An array, so the timer's lambda can set it.
		final boolean[] handled = { false };
		// The press blocks in the dialog's loop; this timer runs inside that loop and hands any
		// failure to stop.
		display.timerExec(300, () -> {
			try {
				final Shell dialog = Stream.of(display.getShells()).filter(s -> !before.contains(s)).filter(isDialog).findFirst().orElseThrow(
						() -> new AssertionError("no dialog after " + label));
				handled[0] = true;
				handler.accept(dialog);
			} catch (final Throwable t) {
				// stop disposes the shells, so the press returns and the failure is raised below.
				stop(t);
			}
		});
		try {
			Realm.runWithDefault(DisplayRealm.getRealm(display), () -> press(view, label)); // as MainWindow runs
		} catch (final RuntimeException e) {
			stop(e); // the view may fail on the shells that stop disposed: the first failure counts
		}
		// A failure from the timer or from the view is raised here.
		if (null != failure) {
			throw new AssertionError(failure);
		}
		// Guards against a press that opened no matching dialog but ended normally.
		assertTrue(handled[0], "the dialog of " + label + " was shown");
	}

	/** Keeps the first failure and disposes every shell, which ends the dialogs' loops */
	private void stop(final Throwable t) {
		// Only the first failure is kept; later ones come from the disposed shells.
		failure = null == failure ? t : failure;
		// The display may already be disposed when the timer fires late.
		if (!display.isDisposed()) {
			Stream.of(display.getShells()).forEach(Shell::dispose);
		}
	}

	private <T> List<T> readBack(final Class<? extends GenericDao<T>> dao) {
		final EntityManager em = injector.getInstance(EntityManager.class);
		// Clearing the entity manager and evicting the cache make findAll read the database, not
		// objects the views hold.
		em.clear();
		em.getEntityManagerFactory().getCache().evictAll();
		return injector.getInstance(dao).findAll();
	}

	private static boolean listed(final Composite view, final String text) {
		// A table without columns still has its item text at index 0, hence at least one column.
		return find(view, Table.class, t -> Stream.of(t.getItems()).anyMatch(i -> IntStream.range(0, Math.max(1,
				t.getColumnCount())).anyMatch(n -> text.equals(i.getText(n))))).isPresent();
	}

	private static Control field(final Shell shell, final String property) {
		// Only visible controls count, so a hidden control with the same key is not taken.
		return find(shell, Control.class, c -> property.equals(c.getData(KEY)) && c.isVisible()).orElseThrow(
				() -> new AssertionError("no field " + property));
	}

	private static void type(final Shell shell, final String property, final String text) {
		final Text field = (Text) field(shell, property);
		field.setText(text);
		// The Modify event is sent explicitly so the dialog's validation sees the new text.
		field.notifyListeners(SWT.Modify, new Event());
	}

	private static Button button(final Composite parent, final String label) {
		// The first button with that label in the parent is taken.
		return find(parent, Button.class, b -> label.equals(b.getText())).orElseThrow(() -> new AssertionError("no button "
				+ label));
	}
}

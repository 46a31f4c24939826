/*
 * Drives the direct debit and credit transfer batch views end to end on a shell. Each test
 * schedules answer, a 200 ms timer that reschedules itself, to fill and close the modal dialogs.
 * It then runs a scripted series of button presses inside the display's data-binding realm. A
 * press that opens a modal dialog returns only after answer has closed that dialog, and both paths
 * add the dialogs they handle to dialogs. Any throwable goes to stop, which keeps the first one
 * and disposes every shell so the dialog loops end. Afterwards the test rethrows that failure,
 * clears the JPA caches and checks the stored batches and the exported files.
 */
package com.zennofen.gui;

import static com.zennofen.gui.GuiTestSupport.find;
import static com.zennofen.gui.GuiTestSupport.press;
import static com.zennofen.gui.GuiTestSupport.type;
import static org.junit.jupiter.api.Assertions.*;

import com.google.inject.Injector;
import com.zennofen.controller.Controller;
import com.zennofen.dao.*;
import com.zennofen.domain.*;
import com.zennofen.gui.batch.*;
import com.zennofen.gui.batcheditor.BatchDialog;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.testdata.*;
import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;
import jakarta.persistence.EntityManager;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;
import java.util.List;
import java.util.function.*;
import java.util.stream.*;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.dialogs.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * A new batch made in the batches views, two transactions added in its editor, one edited and one removed,
 * kept after OK and reopening, exported to SEPA XML
 */
class BatchJobsTest {

	/**
	 * JUnit gives each test a fresh directory; the program's injector is built over it, and every
	 * export file is written there.
	 */
	@TempDir
	Path dataDir;
	private Injector injector;
	private Display display;
	private OwnBankAccount own;
	private PeerBankAccount peer;
	/**
	 * Called by answer for every transaction editor dialog it sees, so each test must set it
	 * before the first press opens one.
	 */
	private Consumer<Shell> fillTransaction;
	/**
	 * Runs on the reopened editor after the XML export and before OK; the empty default adds no
	 * dialog, which keeps the six entries that assertExported expects.
	 */
	private Consumer<Shell> afterExport = editor -> {};
	/**
	 * The path that answer types into the file input dialog; runJob resets it to export.xml, and
	 * the print test changes it before each button.
	 */
	private Path exportFile;
	/**
	 * The mandate's signature date in the form the date field accepts, so the typed transaction
	 * carries the persisted mandate's date.
	 */
	private String mandateSigned;
	/**
	 * Each transaction dialog takes the next amount: 20.00 + 5.00 gives 25.00, editing 20.00 to
	 * 12.50 gives 17.50, and removing 5.00 leaves 12.50.
	 */
	private final Deque<String> amounts = new ArrayDeque<>(List.of("20.00", "5.00", "12.50")); // new, new, edited
	/**
	 * Holds "transaction" or "path" for those dialogs, and the title of any other dialog answered;
	 * the assertions compare the whole list, so order counts.
	 */
	private final List<String> dialogs = new ArrayList<>();
	/**
	 * Only the first throwable is kept; later ones from the timer or the script are dropped by
	 * stop.
	 */
	private Throwable failure;

	/**
	 * Stores one contract, an own account linked to it, one peer account, and a mandate M-1 for
	 * that peer under that contract.
	 */
	@BeforeEach
	void open() throws Exception {
		System.setProperty(Controller.TEST_MODE, "true"); // the file dialog becomes an input dialog
		injector = GuiTestSupport.programInjector(dataDir);
		final DirectDebitContract contract = injector.getInstance(DirectDebitContractData.class).createTestObjects(1).get(0);
		own = injector.getInstance(OwnBankAccountData.class).createTestObjects(1).get(0);
		own.setDirectDebitContract(contract);
		// merge returns the managed instance, so the field is replaced with it and later reads of
		// own see the stored state.
		own = injector.getInstance(OwnBankAccountDao.class).merge(own);
		peer = injector.getInstance(PeerBankAccountData.class).createTestObjects(1).get(0);
		final DirectDebitMandate mandate = new DirectDebitMandate();
		mandate.setMandateReference("M-1");
		mandate.setSignatureDate(LocalDate.now().minusMonths(1));
		mandate.setSeqTp(SequenceType1Code.FRST);
		mandateSigned = java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy").format(mandate.getSignatureDate());
		mandate.setDebtor(peer);
		mandate.setDirectDebitContract(contract);
		injector.getInstance(DirectDebitMandateDao.class).persist(mandate);
		display = Display.getDefault();
	}

	@AfterEach
	void close() {
		GuiTestSupport.close(display, injector);
		// Cleared after each test so tests that follow in the same JVM get the normal file dialog.
		System.clearProperty(Controller.TEST_MODE);
	}

	@Test
	@Timeout(120)
	void directDebitBatchIsMadeFilledAndExported() throws Throwable {
		fillTransaction = this::fillDebit;
		final List<DirectDebitBatch> batches = runJob(shell -> injector.getInstance(
				DirectDebitBatchesCompositeGuiFactory.class).createDirectDebitBatchesComposite(shell, SWT.NONE),
				DirectDebitBatchDao.class);
		// Beyond the common checks, the debit export must name the pain.008 format, the mandate id
		// and a debtor account element.
		assertExported(batches, "pain.008.001.02", "<MndtId>M-1</MndtId>", "<DbtrAcct>");
	}

	/**
	 * The amount is polled, so each call uses the next value of amounts, in the order the dialogs
	 * open.
	 */
	private void fillDebit(final Shell dlg) {
		type(dlg, "instdAmt", amounts.poll());
		type(dlg, "mndtId", "M-1");
		type(dlg, "dtOfSgntr", mandateSigned);
		type(dlg, "dbtr_Nm", peer.getName());
		type(dlg, "dbtrAcct_Id_IBAN", peer.getIban());
		type(dlg, "dbtrAgt_FinInstnId_BIC", peer.getBic());
		type(dlg, "rmtInf_Ustrd", "Contribution");
	}

	/** The exported batch printed to PDF and written to CSV and Excel through the editor's buttons */
	@Test
	@Timeout(120)
	void exportedBatchIsPrintedToPdfAndWrittenToCsvAndExcel() throws Throwable {
		fillTransaction = this::fillDebit;
		// exportFile is set before each press, so answer types a different target path into the
		// file dialog for each format.
		afterExport = editor -> List.of("batch.pdf", "batch.csv", "batch.xls").forEach(name -> {
			exportFile = dataDir.resolve(name);
			// The PDF file has its own button; the CSV and Excel files both go through the
			// editor's export button.
			press(editor, name.endsWith("pdf") ? "PDF" : Messages.BatchEditor_btnExport_text);
		});
		runJob(shell -> injector.getInstance(DirectDebitBatchesCompositeGuiFactory.class)
				.createDirectDebitBatchesComposite(shell, SWT.NONE), DirectDebitBatchDao.class);
		// One export-done message comes from the XML export in drive, and three come from this
		// loop, giving 4.
		assertEquals(4, Collections.frequency(dialogs, Messages.BatchEditor_exportDone_title), dialogs.toString());
		// ISO-8859-1 maps every byte to a character, so reading a binary PDF cannot fail on
		// decoding; only the header is checked.
		assertTrue(Files.readString(dataDir.resolve("batch.pdf"), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		assertTrue(Files.readString(dataDir.resolve("batch.csv")).contains(peer.getIban()));
		// Compares the first four bytes of the written file with the expected signature bytes.
		assertArrayEquals(new byte[] { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0 },
				Arrays.copyOf(Files.readAllBytes(dataDir.resolve("batch.xls")), 4), "an OLE2 workbook");
	}

	@Test
	@Timeout(120)
	void creditTransferBatchIsMadeFilledAndValidated() throws Throwable {
		// The own account is the debtor and the peer is the creditor, the reverse of the debit
		// roles.
		fillTransaction = dlg -> {
			type(dlg, "instdAmt", amounts.poll());
			type(dlg, "dbtr_Nm", own.getName());
			type(dlg, "dbtrAcct_Id_IBAN", own.getIban());
			type(dlg, "dbtrAgt_FinInstnId_BIC", own.getBic());
			type(dlg, "cdtr_Nm", peer.getName());
			type(dlg, "cdtrAcct_Id_IBAN", peer.getIban());
			type(dlg, "cdtrAgt_FinInstnId_BIC", peer.getBic());
			type(dlg, "rmtInf_Ustrd", "Contribution");
		};
		final List<CreditTransferBatch> batches = runJob(shell -> injector.getInstance(
				CreditTransferBatchesCompositeGuiFactory.class).createCreditTransferBatchesComposite(shell, SWT.NONE),
				CreditTransferBatchDao.class);
		// The credit file must name the pain.001 format and a creditor account, on top of the
		// checks common to both kinds.
		assertExported(batches, "pain.001.001.03", "<CdtrAcct>");
	}

	/** A batch whose description is longer than its column cannot be stored; OK tells so */
	@Test
	@Timeout(120)
	void batchThatCannotBeStoredIsReported() throws Throwable {
		fillTransaction = this::fillDebit;
		// No watchdog timer is set here; the JUnit timeout bounds the run.
		final Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		injector.getInstance(DirectDebitBatchesCompositeGuiFactory.class).createDirectDebitBatchesComposite(shell, SWT.NONE);
		shell.open();
		display.timerExec(200, this::answer);
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
			press(shell, Messages.MainWindow_btnNew_text);
			press(batchDialog(), Messages.BatchEditor_btnNew_text);
			// The over-long description is typed into the new batch's editor and then OK is
			// pressed.
			type(batchDialog(), "description", "D".repeat(141));
			press(batchDialog(), IDialogConstants.OK_LABEL);
		});
		// The failure is rethrown first, so an error inside the realm is not reported as a missing
		// dialog.
		if (null != failure) throw failure;
		assertTrue(dialogs.contains(Messages.ErrorMessageHandlerGui_unhandledError_title), dialogs.toString());
	}

	/** The transaction passed the validation, was written to the chosen file, the export marked the batch, OK kept it */
	private void assertExported(final List<? extends TransactionBatch<?>> batches, final String... xml) throws Exception {
		// Three transaction dialogs (two new, one edit) come before the delete confirmation; the
		// list is compared whole, so any extra or reordered dialog fails.
		assertEquals(List.of("transaction", "transaction", "transaction", Messages.BatchEditor_confirmDelete_title,
				Messages.BatchEditor_exportDone_title, "path"), dialogs);
		// Status and file count are joined into one string, so a failure shows both: the batch
		// must be EXPORTED with one exported file.
		assertEquals("EXPORTED 1", batches.get(0).getStatus() + " " + batches.get(0).getExportedFiles().size(),
				"status and files after the export and OK");
		// Only the 12.50 transaction is left after the removal.
		assertEquals(1, batches.get(0).getEntries().size());
		final String file = Files.readString(exportFile);
		// The file must contain each given fragment, the batch's message id, the peer's IBAN and
		// name, a count of one, the edited amount in EUR and the remittance text.
		for (final String part : Stream.concat(Stream.of(xml), Stream.of(batches.get(0).getMsgId(), peer.getIban(), peer.getName(),
				"<NbOfTxs>1</NbOfTxs>", "<InstdAmt Ccy=\"EUR\">12.50</InstdAmt>", "<Ustrd>Contribution</Ustrd>")).toList()) {
			assertTrue(file.contains(part), part + " in " + file);
		}
	}

	/**
	 * Opens the view, presses New, adds two transactions in the batch editor, edits the first, removes the second, presses
	 * OK, opens the batch again, exports it, closes the editor
	 */
	private <B extends AbstractModelObject & TransactionBatch<?>> List<B> runJob(final Function<Shell, Composite> view,
			final Class<? extends GenericDao<B>> dao) throws Throwable {
		// Reset on each run so the XML export goes to export.xml unless afterExport changes the
		// path later.
		exportFile = dataDir.resolve("export.xml");
		final Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		view.apply(shell);
		shell.setSize(1200, 800);
		shell.open();
		display.timerExec(200, this::answer);
		// A watchdog: after 90 s it stops with the dialogs seen so far and disposes the shells,
		// which frees a press that is stuck in a modal loop.
		display.timerExec(90_000, () -> stop(new AssertionError("still open: " + dialogs)));
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> drive(shell, dao)); // as MainWindow runs
		// Rethrown before any database read, so the first error from the script or from answer is
		// the one reported.
		if (null != failure) throw failure;
		final EntityManager em = injector.getInstance(EntityManager.class);
		// Clearing the context and evicting the shared cache make findAll read the stored rows
		// rather than instances the editor changed in memory.
		em.clear();
		em.getEntityManagerFactory().getCache().evictAll();
		return injector.getInstance(dao).findAll();
	}

	/**
	 * Runs the job as a user would; each assertion runs after the modal dialog that its press
	 * opened has been answered and closed.
	 */
	private <B extends AbstractModelObject & TransactionBatch<?>> void drive(final Shell shell, final Class<? extends GenericDao<B>> dao) {
		try {
			press(shell, Messages.MainWindow_btnNew_text);
			Shell editor = batchDialog();
			press(editor, Messages.BatchEditor_btnNew_text);
			press(editor, Messages.BatchEditor_btnNew_text);
			// The row shown as 20.00 is the first new transaction; editing it takes 12.50 from
			// amounts.
			select(editor, "20.00");
			press(editor, Messages.BatchEditor_btnEdit_text);
			// The same Label is checked again after the removal, because its text is updated in
			// place.
			final Label total = find(editor, Label.class, l -> l.getText().startsWith("Total")).orElseThrow();
			assertTrue(total.getText().contains("17.50"), total.getText());
			select(editor, "5.00");
			press(editor, Messages.BatchEditor_btnRemove_text);
			assertTrue(total.getText().contains("12.50") && total.getText().endsWith(" 1 transactions"), total.getText());
			press(editor, IDialogConstants.OK_LABEL);
			// Fails here if answer hit an error while the batch was being stored.
			assertNull(failure);
			// Every cell starts with the empty string, so this selects the first row of the view's
			// table, which is the only batch.
			select(shell, "");
			press(shell, Messages.MainWindow_btnEdit_text);
			editor = batchDialog();
			press(editor, Messages.BatchEditor_btnExportBatch_text);
			assertNull(failure);
			// Runs on the reopened editor before OK, so extra exports are recorded on the same
			// batch that is then kept.
			afterExport.accept(editor);
			press(editor, IDialogConstants.OK_LABEL);
		} catch (final Throwable t) {
			stop(t);
		}
	}

	private Shell batchDialog() {
		// Only visible editors count; it throws an AssertionError when the last press opened none.
		return Stream.of(display.getShells()).filter(s -> s.getData() instanceof BatchDialog && s.isVisible()).findFirst()
				.orElseThrow(() -> new AssertionError("no batch dialog"));
	}

	/** Selects the first row of the first table under the parent with a cell that starts with the text */
	private static void select(final Composite parent, final String text) {
		final Table table = find(parent, Table.class, t -> true).orElseThrow();
		// Picks the first row in which any column's text starts with the given text; it throws an
		// AssertionError naming the text when no row matches.
		table.setSelection(IntStream.range(0, table.getItemCount()).filter(i -> IntStream.range(0, table.getColumnCount())
				.anyMatch(c -> table.getItem(i).getText(c).startsWith(text))).findFirst().orElseThrow(() -> new AssertionError(text)));
		// setSelection does not send a Selection event, so one is sent by hand for the editor's
		// buttons to react.
		table.notifyListeners(SWT.Selection, new Event());
	}

	/** Answers the modal dialogs the editor opens: the transaction's editor, the path input, messages */
	private void answer() {
		// Reschedules first, because pressing OK may open another modal dialog whose loop blocks
		// this call; the next tick still runs inside that loop.
		display.timerExec(200, this::answer);
		try {
			for (final Shell s : display.getShells()) {
				// After a failure no dialog is answered, so stop's disposal is not raced by new
				// presses.
				if (s.isDisposed() || !s.isVisible() || null != failure) continue;
				if (s.getData() instanceof DomainObjectEditorDialog) {
					dialogs.add("transaction");
					fillTransaction.accept(s);
					press(s, IDialogConstants.OK_LABEL);
				} else if (s.getData() instanceof InputDialog && FileDialogDelegator.TEST_DIALOG_TITLE.equals(s.getText())) {
					// In test mode the file dialog is an input dialog with a known title; the
					// export path goes into its only text field.
					dialogs.add("path");
					final Text path = find(s, Text.class, t -> true).orElseThrow();
					path.setText(exportFile.toString());
					path.notifyListeners(SWT.Modify, new Event());
					press(s, IDialogConstants.OK_LABEL);
				} else if (s.getData() instanceof MessageDialog || s.getData() instanceof ExportProfileDialog) {
					// Export profile dialogs and message dialogs are recorded by their shell
					// title.
					dialogs.add(s.getText());
					// The delete confirmation is answered Yes so the removal goes ahead; every
					// other dialog of these kinds gets OK.
					press(s, Messages.BatchEditor_confirmDelete_title.equals(s.getText()) ? IDialogConstants.YES_LABEL
							: IDialogConstants.OK_LABEL);
				}
			}
		} catch (final Throwable t) {
			stop(t);
		}
	}

	/**
	 * Keeps the first failure and disposes every shell, which ends the modal loops and lets the
	 * realm call in runJob return.
	 */
	private void stop(final Throwable t) {
		failure = null == failure ? t : failure;
		if (!display.isDisposed()) {
			Stream.of(display.getShells()).forEach(Shell::dispose);
		}
	}
}

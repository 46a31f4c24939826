/*
 * Imports batches and a bank statement through the SWT views, with the file dialog replaced by an
 * input dialog. Each action goes through run, which opens the shell, sets a 90 s watchdog and runs
 * the action in the display's realm. Meanwhile answer, a timer that reschedules itself, types the
 * current file into the path input, records message titles and pie chart contents, and presses
 * default buttons. The first test imports one file of each format listed in expected, debit files
 * first, then credit files. For each file it builds a line of entry count, amount sum and
 * messages, and compares all the lines at once. The second test reconciles a camt.053 statement
 * with an exported batch and checks both sides and the statistics charts.
 */
package com.zennofen.gui;

import static com.zennofen.gui.GuiTestSupport.all;
import static com.zennofen.gui.GuiTestSupport.press;
import static org.junit.jupiter.api.Assertions.*;

import com.google.inject.Injector;
import com.zennofen.controller.*;
import com.zennofen.dao.*;
import com.zennofen.domain.*;
import com.zennofen.exporter.*;
import com.zennofen.gui.bankstatement.BankStatementsGuiFactory;
import com.zennofen.gui.batch.*;
import com.zennofen.gui.batcheditor.BatchDialog;
import com.zennofen.gui.reporting.ReconciliationStatusStatsDialog;
import com.zennofen.service.DirectDebitBatchService;
import jakarta.persistence.EntityManager;
import java.math.BigDecimal;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.stream.*;
import javafx.embed.swt.FXCanvas;
import javafx.scene.chart.PieChart;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.dialogs.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batches imported through the batches views from a file of every format they read; a camt.053
 * statement imported in the bank statements view, reconciled with an exported batch, its statistics shown.
 */
@Timeout(300)
class ImportJobsTest {

	private static final String IBAN = "NL91ABNA0417164300";

	@TempDir
	Path dataDir;
	private Injector injector;
	private Display display;
	private Shell shell;
	/**
	 * The path that answer types into the file input; it is set before each import.
	 */
	private Path file;
	/**
	 * dialogs gathers the message titles of the current import; charts gathers each pie chart's
	 * title followed by its slice names.
	 */
	private final List<String> dialogs = new ArrayList<>(), charts = new ArrayList<>();
	private Throwable failure;

	@BeforeEach
	void open() throws Exception {
		System.setProperty(Controller.TEST_MODE, "true"); // the file dialog becomes an input dialog
		injector = GuiTestSupport.programInjector(dataDir);
		final OwnBankAccount own = new OwnBankAccount();
		own.setName("Sportclub Delft");
		own.setIban(IBAN);
		own.setBic("ABNANL2A");
		injector.getInstance(OwnBankAccountDao.class).persist(own);
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		// Set once for the whole test; answer keeps itself going by rescheduling on every tick.
		display.timerExec(200, this::answer);
	}

	@AfterEach
	void close() {
		GuiTestSupport.close(display, injector);
		System.clearProperty(Controller.TEST_MODE);
	}

	@Test
	void batchesImportedFromEveryFormatTheViewsRead() throws Throwable {
		final Composite dd = injector.getInstance(DirectDebitBatchesCompositeGuiFactory.class).createDirectDebitBatchesComposite(shell, SWT.NONE);
		final Composite ct = injector.getInstance(CreditTransferBatchesCompositeGuiFactory.class).createCreditTransferBatchesComposite(shell, SWT.NONE);
		// file, then what is stored: the transactions of the newest batch, their total, the messages shown. The views let
		// SEPA XML in only where canImportClieop() (as the first commit gates it), which the Ultimate licence gives
		final List<String> expected = List.of("formats/pain.008.001.02.xml 2 37.5 []", "formats/pain.008.001.08.xml 1 99.99 []",
				"dd.csv 2 37.5 [Duplicate identifiers]", "dd.xlsx 2 37.5 [Duplicate identifiers]", "com/zennofen/clieop/clieop03.txt 2 112.5 []",
				"com/zennofen/dta/dtaus.txt 2 112.5 []", "com/zennofen/cbi/rid.txt 2 65 []", "com/zennofen/ciri/dom80.txt 2 45 []",
				"formats/pain.001.001.03.xml 2 1250 []", "formats/pain.001.001.09.xml 1 310.4 []", "ct.csv 2 1250 [Duplicate identifiers]",
				"ct.xlsx 2 1250 [Duplicate identifiers]", "com/zennofen/clieop/clieop03.txt 1 20 []",
				"com/zennofen/btl91/btl91.txt 1 250.125 [Amounts rounded, Unsupported currencies]", "com/zennofen/dta_ch/dta.txt 2 1350.45 []",
				"com/zennofen/cbi/bonifici.txt 2 1334.56 []", "com/zennofen/ciri/fbf.txt 2 175.5 []", "com/zennofen/ciri/vme.txt 2 2600.5 []");
		// Built in the same form as expected, so a single comparison at the end shows every file's
		// result together.
		final List<String> results = new ArrayList<>();
		// The first space-separated token of each expected line is the file name.
		for (final String name : expected.stream().map(e -> e.split(" ")[0]).toList()) {
			// results.size() counts the files done so far; the first eight files go to the debit
			// view and debit DAO, so the ninth file, at index 8, is the first credit one.
			final boolean debits = results.size() < 8;
			final Class<? extends GenericDao<? extends TransactionBatch<?>>> dao = debits ? DirectDebitBatchDao.class : CreditTransferBatchDao.class;
			// Names containing a slash are test resources; the others are CSV or Excel files
			// written by table from the first stored batch of the same kind, so at least one batch
			// of that kind must already be stored.
			file = name.contains("/") ? Path.of("src/test/resources", name) : table(name, debits, first(dao));
			// Cleared so each result line lists only the messages of its own import.
			dialogs.clear();
			run(() -> press(debits ? dd : ct, Messages.MainWindow_btnImport_text));
			final List<? extends TransactionBatch<?>> batches = stored(dao);
			// Each import adds exactly one batch: the fourth debit file (index 3) must leave 4
			// debit batches, and the first credit file (index 8) must leave 8 - 7 = 1 credit
			// batch.
			assertEquals(debits ? results.size() + 1 : results.size() - 7, batches.size(), name + ": one batch more");
			// The batch with the largest id is taken as the one this import stored.
			final TransactionBatch<?> batch = batches.stream().max(Comparator.comparing(b -> ((AbstractBatch) b).getId())).orElseThrow();
			// Instructed amounts are summed from zero and formatted by amt, so 12.50 + 25.00 is
			// written as 37.5.
			results.add(name + " " + batch.getEntries().size() + " " + amt(batch.getEntries().stream()
					.map(e -> ((AbstractBatchElement) e).getInstdAmt()).reduce(BigDecimal.ZERO, BigDecimal::add)) + " " + dialogs);
		}
		assertEquals(expected, results);
	}

	@Test
	void statementImportedAndReconciledWithAnExportedBatch() throws Throwable {
		final Composite dd = injector.getInstance(DirectDebitBatchesCompositeGuiFactory.class).createDirectDebitBatchesComposite(shell, SWT.NONE);
		file = Path.of("src/test/resources/formats/pain.008.001.02.xml");
		run(() -> press(dd, Messages.MainWindow_btnImport_text));
		// Only one debit batch is stored, the one just imported.
		final DirectDebitBatch batch = (DirectDebitBatch) first(DirectDebitBatchDao.class);
		injector.getInstance(DirectDebitBatchService.class).exportDirectDebitBatch(batch, false);
		// the bank reports the end to end id that the export gave the transaction imported without one
		final String id = batch.getEntries().stream().map(e -> e.getEndToEndId()).filter(i -> !"E2E-1".equals(i)).findFirst().orElseThrow();
		// The edited copy is written into dataDir, so the resource file stays unchanged for the
		// other test.
		file = Files.writeString(dataDir.resolve("camt.xml"), Files.readString(Path.of("src/test/resources/formats/camt.053.001.02.xml"))
				.replace("E2E-2", id));
		dialogs.clear();
		run(() -> press(injector.getInstance(BankStatementsGuiFactory.class).createBankStatements(shell, SWT.NONE),
				Messages.BankAccounts_btnImport_text));
		// A single message, the import result, must be shown.
		assertEquals(List.of("Import result"), dialogs);
		// Sorted so the comparison does not depend on storage order; one credit entry has no
		// end-to-end id and stays NONE, and the debit reversal is matched to the exported id.
		assertEquals(List.of("CRDT 100 NOTPROVIDED NONE", "CRDT 12.5 " + id + " OK", "CRDT 25 E2E-1 OK", "DBIT 12.5 " + id + " REVERSED"),
				this.<BankStatementEntry>stored(BankStatementEntryDao.class).stream().map(e -> e.getCdtDbtInd() + " " + amt(e.getAmt()) + " "
						+ e.getEndToEndId() + " " + e.getReconciliationStatus()).sorted().toList());
		// The batch is read again, so the statuses the reconciliation gave its entries come from
		// the database.
		assertEquals(List.of("12.5 " + id + " REVERSED", "25 E2E-1 OK"), ((DirectDebitBatch) first(DirectDebitBatchDao.class)).getEntries()
				.stream().map(e -> amt(e.getInstdAmt()) + " " + e.getEndToEndId() + " " + e.getReconciliationStatus()).sorted().toList());
		run(() -> {
			// The view's first table row is the only batch; it is selected with an explicit
			// Selection event and then opened for editing.
			final Table table = all(dd, Table.class).findFirst().orElseThrow();
			table.setSelection(0);
			table.notifyListeners(SWT.Selection, new Event());
			press(dd, Messages.MainWindow_btnEdit_text);
			// answer skips the editor itself, so it stays open; the stats button opens the dialog
			// from which answer reads the charts.
			press(Stream.of(display.getShells()).filter(s -> s.getData() instanceof BatchDialog).findFirst().orElseThrow(),
					Messages.BatchEditor_btnStats_text);
		});
		// Two charts, by count and by amount, each with one slice per status found.
		assertEquals(List.of("Number[OK (1), Reversed (1)]", "Amount[OK (25.00000), Reversed (12.50000)]"), charts);
	}

	/** The transactions of a stored batch written to a CSV file or an Excel sheet with a profile that the import finds */
	private Path table(final String name, final boolean debits, final TransactionBatch<?> batch) throws Exception {
		// The profile kind follows the batch kind, and the profile is named after the file it is
		// used for.
		final ImportProfile profile = debits ? new DirectDebitInitiationImportProfile() : new CreditTransferInitiationImportProfile();
		ImportProfile.setIdentityMapping(profile, null);
		profile.setImportProfileName(name);
		profile.setSeparator(";");
		profile.setDecimalSeparator(".");
		injector.getInstance(ImportProfileDao.class).persist(profile);
		// The table file is written into the temp directory with the same name as the profile.
		final Path table = dataDir.resolve(name);
		(name.endsWith("csv") ? CsvExporter.getInstance(table.toFile(), profile, Object.class)
				: ExcelExporter.getInstance(table.toFile(), profile, Object.class)).exportBatch(new ArrayList<>(batch.getEntries()));
		// The caller sets file to this path, so answer types it into the import's file input.
		return table;
	}

	/**
	 * Strips trailing zeros and avoids exponent form, so 37.50 gives 37.5 and 1250.00 gives 1250.
	 */
	private static String amt(final BigDecimal amount) {
		return amount.stripTrailingZeros().toPlainString();
	}

	/**
	 * Clears the persistence context and evicts the shared cache so findAll returns rows as
	 * stored; the result is copied into a new list.
	 */
	private <T> List<T> stored(final Class<? extends GenericDao<? extends T>> dao) {
		final EntityManager em = injector.getInstance(EntityManager.class);
		em.clear();
		em.getEntityManagerFactory().getCache().evictAll();
		return new ArrayList<>(injector.getInstance(dao).findAll());
	}

	/**
	 * Takes element 0 of findAll, in the DAO's order.
	 */
	private TransactionBatch<?> first(final Class<? extends GenericDao<? extends TransactionBatch<?>>> dao) {
		return this.<TransactionBatch<?>>stored(dao).get(0);
	}

	/** Runs an action on the display as MainWindow runs the views, the dialogs it opens answered */
	private void run(final Runnable action) throws Throwable {
		// Opened on every run so the views on the shell are shown while the action runs.
		shell.open();
		final Runnable timeout = () -> stop(new AssertionError("still open: " + dialogs));
		// If the action is still blocked in a dialog after 90 s, the watchdog stops it and names
		// the dialogs seen so far.
		display.timerExec(90_000, timeout);
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
			try {
				action.run();
			} catch (final Throwable t) {
				stop(t);
			}
		});
		// A delay of -1 cancels the watchdog, so it cannot fire during a later run of the same
		// test.
		display.timerExec(-1, timeout);
		if (null != failure) throw failure;
	}

	/** Answers the dialogs: the path input with the file, the import profile and messages (Yes to a retry) by their default button */
	private void answer() {
		// Reschedules first, so answering continues inside any modal loop that a button press
		// below opens.
		display.timerExec(200, this::answer);
		try {
			for (final Shell s : display.getShells()) {
				// Progress dialogs, the batch editor and the test's own shell are left alone;
				// every other visible shell gets an answer.
				if (s.isDisposed() || !s.isVisible() || null != failure || s.getData() instanceof ProgressMonitorDialog
						|| s.getData() instanceof BatchDialog || s == shell) continue;
				if (s.getData() instanceof ReconciliationStatusStatsDialog) {
					// Every child of the chart scene's root is treated as a PieChart, and its
					// title and slice names are recorded.
					for (final Object chart : all(s, FXCanvas.class).findFirst().orElseThrow().getScene().getRoot()
							.getChildrenUnmodifiable()) {
						charts.add(((PieChart) chart).getTitle() + ((PieChart) chart).getData().stream().map(PieChart.Data::getName).toList());
					}
					// The stats dialog is closed directly and never gets the default-button press
					// below.
					s.close();
					continue;
				}
				if (s.getData() instanceof InputDialog && FileDialogDelegator.TEST_DIALOG_TITLE.equals(s.getText())) {
					// The file path goes into the input dialog's first text field.
					final Text path = all(s, Text.class).findFirst().orElseThrow();
					path.setText(file.toString());
					path.notifyListeners(SWT.Modify, new Event());
				} else if (s.getData() instanceof MessageDialog) {
					// Message titles are recorded; the path input and the import profile dialog
					// are not recorded.
					dialogs.add(s.getText());
				}
				// A shell without a default button makes this throw, and stop then records the
				// error as the test's failure.
				s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
			}
		} catch (final Throwable t) {
			stop(t);
		}
	}

	/**
	 * Keeps the first failure; the test's own shell survives, so the views on it can be used again
	 * in the same test.
	 */
	private void stop(final Throwable t) {
		failure = null == failure ? t : failure;
		if (!display.isDisposed()) {
			Stream.of(display.getShells()).filter(s -> s != shell).forEach(Shell::dispose);
		}
	}
}

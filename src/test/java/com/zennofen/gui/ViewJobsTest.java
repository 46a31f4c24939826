/*
 * Exercises the direct-debit group editor, a mandate's transaction history and the scheduled-task
 * view through their SWT dialogs, over a fresh program injector holding one contract, own account,
 * peer account and mandate M-1 made in start. Each test calls run with an action and a list of
 * dialog handlers; answer, a timer that reschedules itself every 200 ms, hands each newly visible
 * JFace window to the next handler. So a handler that presses a button opening another dialog has
 * it answered from the nested modal loop before its own next line runs. Results are checked on
 * screen and by readBack, which reads the database past the caches.
 */
package com.zennofen.gui;

import static com.zennofen.gui.GuiTestSupport.find;
import static org.junit.jupiter.api.Assertions.*;

import com.google.inject.Injector;
import com.zennofen.controller.*;
import com.zennofen.dao.*;
import com.zennofen.domain.*;
import com.zennofen.gui.bankaccounts.PeerBankAccountGroupsCompositeGuiFactory;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.gui.mandate.DirectDebitMandateDialog;
import com.zennofen.gui.scheduledtasks.ScheduledTaskGuiFactory;
import com.zennofen.service.DirectDebitBatchService;
import com.zennofen.testdata.*;
import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;
import jakarta.persistence.EntityManager;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.*;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.*;
import java.util.stream.*;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.dialogs.*;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * A group with a member made and edited in its view, the transaction history of an exported batch and its
 * rebuild, scheduled tasks added in their view and the due one made into its batch.
 */
@Timeout(120)
class ViewJobsTest {

	private static final String OK = IDialogConstants.OK_LABEL;

	@TempDir
	Path dataDir;
	private Injector injector;
	private Controller controller;
	private Display display;
	private Shell shell;
	private OwnBankAccount own;
	private PeerBankAccount peer;
	private DirectDebitMandate mandate;
	/**
	 * Dialog handlers in the order their dialogs appear; a nested dialog takes the next entry even
	 * while its parent's handler is still running.
	 */
	private final Deque<Consumer<Shell>> steps = new ArrayDeque<>();
	/**
	 * Each shell is handed to a handler at most once, so a parent dialog isn't answered again from
	 * the nested loop of its child.
	 */
	private final Set<Shell> seen = new HashSet<>();
	private Throwable failure;

	@BeforeEach
	void start() throws Exception {
		injector = GuiTestSupport.programInjector(dataDir);
		controller = injector.getInstance(Controller.class);
		final DirectDebitContract contract = injector.getInstance(DirectDebitContractData.class).createTestObjects(1).get(0);
		own = injector.getInstance(OwnBankAccountData.class).createTestObjects(1).get(0);
		own.setDirectDebitContract(contract);
		// merge returns the managed copy, which the tests use from then on.
		own = controller.getGenericDao().merge(own);
		peer = injector.getInstance(PeerBankAccountData.class).createTestObjects(1).get(0);
		mandate = new DirectDebitMandate();
		mandate.setMandateReference("M-1");
		// The single mandate, reference M-1, that later assertions expect on memberships and
		// transactions.
		mandate.setSignatureDate(LocalDate.now().minusMonths(1));
		mandate.setSeqTp(SequenceType1Code.FRST);
		mandate.setDebtor(peer);
		mandate.setDirectDebitContract(contract);
		controller.getGenericDao().persist(mandate);
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(1200, 800);
	}

	@AfterEach
	void end() {
		GuiTestSupport.close(display, injector);
	}

	@Test
	void groupWithAMemberMadeInItsView() throws Throwable {
		final Composite view = injector.getInstance(PeerBankAccountGroupsCompositeGuiFactory.class)
				.createPeerBankAccountGroupsComposite(shell, SWT.NONE);
		// Four handlers in order of appearance: group editor, address book opened by the editor's
		// Add, new member, then the member edit dialog.
		run(() -> press(view, Messages.BtnAdd_text), group -> {
			type(group, "name", "Club");
			// The editor's Add button is the only child of its lookup control.
			assertEquals(1, find(group, LookupButton.class, l -> true).orElseThrow().getChildren().length, "Add lies in its lookup");
			press(group, Messages.PeerBankAccountGroupsEditor_btnAdd_text);
			// The row shows the 12.50 typed in the member dialog, which ran nested while this
			// handler waited on press.
			assertRow(group, peer.getName(), peer.getIban(), "12.50");
			final Table members = find(group, Table.class, t -> true).orElseThrow();
			members.setSelection(0);
			members.notifyListeners(SWT.Selection, new Event());
			press(group, Messages.BtnEdit_text);
			assertRow(group, peer.getName(), "40.00"); // the edited member shown, with the group's total
			// The group's frame title carries the total, 40.00 since the only member was edited to
			// that amount.
			assertTrue(find(group, Group.class, g -> g.getText().contains("40.00")).isPresent(), "total after the edit");
			press(group, OK);
		}, addressBook -> {
			// Checking the first row of the address book picks the peer.
			find(addressBook, Table.class, t -> true).orElseThrow().getItem(0).setChecked(true);
			press(addressBook, OK);
		}, member -> {
			type(member, "directDebitAmount", "12.50");
			type(member, "directDebitRemittanceInformation", "Fee");
			press(member, OK);
		}, edited -> {
			type(edited, "directDebitAmount", "40.00");
			press(edited, OK);
		});
		final PeerBankAccountGroup stored = readBack(PeerBankAccountGroupDao.class).get(0);
		final PeerBankAccountGroupMembership m = stored.getGroupMemberships().iterator().next();
		// setScale(2) makes the stored amount compare as 40.00 whatever scale is read back; the
		// membership carries M-1 though no dialog named a mandate.
		assertEquals(List.of("Club", 1, peer.getIban(), new BigDecimal("40.00"), "Fee", "M-1"), List.of(stored.getName(),
				stored.getGroupMemberships().size(), m.getPeerBankAccount().getIban(), m.getDirectDebitAmount().setScale(2),
				m.getDirectDebitRemittanceInformation(), m.getDirectDebitMandate().getMandateReference()));
		assertRow(view, "Club");
	}

	@Test
	void historyShowsTheExportedBatchAndIsRebuilt() throws Throwable {
		final DirectDebitBatch batch = injector.getInstance(DirectDebitBatchService.class).createBatch(own, group(),
				LocalDate.now().plusDays(7), new AtomicReference<>(false));
		batch.setStatus(BatchStatus.EXPORTED);
		controller.getGenericDao().merge(batch);
		// Texts of the history row: the entry's end-to-end id, amount and the batch's message id.
		final String[] shown = { batch.getEntries().get(0).getEndToEndId(), "12.50", batch.getMsgId() };
		final DirectDebitMandate stored = readBack(DirectDebitMandateDao.class).get(0); // as the mandates view reads it
		// The first handler opens the history as a second modal dialog, answered by the next
		// handler; Cancel then closes the mandate dialog.
		run(() -> new DirectDebitMandateDialog(shell, SWT.NONE, stored, controller).open(), dlg -> {
			press(dlg, Messages.PeerBankAccountEditor_transactionHistory_text);
			press(dlg, IDialogConstants.CANCEL_LABEL);
		}, history -> {
			assertRow(history, shown);
			// a history lost, as in a database from before it, which App rebuilds after an update
			final EntityManager em = controller.getEntityManager();
			em.getTransaction().begin();
			// Empties the history table in SQL, bypassing the entities, so only the rebuild can
			// bring the row back.
			em.createNativeQuery("DELETE FROM DIRECTDEBITHISTORY").executeUpdate();
			em.getTransaction().commit();
			press(history, Messages.TransactionHistoryViewer_rebuildHistory);
			assertRow(history, shown);
			press(history, OK);
		});
		// The peer account's transactions hold exactly the exported entry.
		assertEquals(List.of(shown[0]), readBack(PeerBankAccountDao.class).get(0).getDirectDebitTransactions().stream()
				.map(DirectDebitInitiation::getEndToEndId).toList());
	}

	@Test
	void historyShowsTheNewestFirstAndThoseWithoutADateLast() throws Throwable {
		final PeerBankAccountGroup group = group();
		final LocalDate today = LocalDate.now();
		// Batches for today+0 to today+31; entries with even i lose their requested collection
		// date, leaving 16 dated and 16 undated.
		for (int i = 0; i < 32; i++) { // every other direct debit without a collection date
			final DirectDebitBatch batch = injector.getInstance(DirectDebitBatchService.class).createBatch(own, group,
					today.plusDays(i), new AtomicReference<>(false));
			batch.getEntries().get(0).setReqdColltnDt(i % 2 == 0 ? null : today.plusDays(i));
			controller.getGenericDao().merge(batch);
		}
		// The dated ones newest first: today+31, today+29, down to today+1, sixteen formatted
		// dates.
		final List<String> dated = IntStream.iterate(31, i -> i - 2).limit(16).mapToObj(i -> DomainObjectTableViewer.DATE
				.format(today.plusDays(i))).toList();
		final DirectDebitMandate stored = readBack(DirectDebitMandateDao.class).get(0);
		run(() -> new DirectDebitMandateDialog(shell, SWT.NONE, stored, controller).open(), dlg -> {
			press(dlg, Messages.PeerBankAccountEditor_transactionHistory_text);
			press(dlg, IDialogConstants.CANCEL_LABEL);
		}, history -> {
			// Each row is reduced to its dated cell or an empty string; expected are the 16 dates
			// descending, then 16 blanks, so row 0 shows today+31 and row 16 no date.
			assertEquals(Stream.concat(dated.stream(), Collections.nCopies(16, "").stream()).toList(), rows(find(history,
					Table.class, t -> true).orElseThrow()).stream().map(r -> r.stream().filter(dated::contains).findFirst()
							.orElse("")).toList());
			press(history, OK);
		});
	}

	@Test
	void scheduledTasksAddedAndTheDueOneMadeIntoItsBatch() throws Throwable {
		group();
		final Composite view = injector.getInstance(ScheduledTaskGuiFactory.class).createScheduledTaskComposite(shell, SWT.NONE);
		run(() -> press(view, Messages.BtnAdd_text), dlg -> {
			choose(dlg, "group", "Club");
			choose(dlg, "ownBankAccount", own.toString());
			// Two repeats give two scheduled tasks, as the table count shows.
			type(dlg, "numberOfRepeats", "2");
			press(dlg, OK);
		});
		final Table table = find(view, Table.class, t -> true).orElseThrow();
		assertEquals(2, table.getItemCount(), "tasks listed");
		final String today = DomainObjectTableViewer.DATE.format(LocalDate.now());
		run(() -> {
			// Picks the row whose cells include today's date; run gets no handlers, so any dialog
			// would stay open until the watchdog fails the test.
			table.setSelection(IntStream.range(0, 2).filter(i -> rows(table).get(i).contains(today)).findFirst().orElseThrow());
			table.notifyListeners(SWT.Selection, new Event());
			press(view, Messages.ScheduledTaskComposite_btnCreateBatchForSelection_text);
		});
		// Sorted by execution date the due task comes first: DONE with its batch, the other still
		// PLANNED without one.
		final List<ScheduledTask> tasks = readBack(ScheduledTaskDao.class).stream().sorted(Comparator.comparing(
				ScheduledTask::getExecutionDate)).toList();
		assertEquals(List.of(ScheduledTaskStatus.DONE, ScheduledTaskStatus.PLANNED), tasks.stream().map(
				ScheduledTask::getScheduledTaskStatus).toList());
		assertNull(tasks.get(1).getBatch());
		final DirectDebitBatch batch = (DirectDebitBatch) tasks.get(0).getBatch();
		final DirectDebitInitiation tx = batch.getEntries().get(0);
		// One entry collecting 12.50 today from the peer under M-1 into the own account.
		assertEquals(List.of(1, own.getIban(), peer.getIban(), "M-1", LocalDate.now(), "12.50"), List.of(batch.getEntries()
				.size(), batch.getAcct_Id_IBAN(), tx.getDbtrAcct_Id_IBAN(), tx.getMndtId(), tx.getReqdColltnDt(), tx
						.getInstdAmt().setScale(2).toString()));
	}

	/** A stored group "Club" with the peer as its member, collected 12.50 under the mandate */
	private PeerBankAccountGroup group() {
		final PeerBankAccountGroup group = new PeerBankAccountGroup();
		group.setName("Club");
		final PeerBankAccountGroupMembership member = new PeerBankAccountGroupMembership();
		member.setPeerBankAccount(peer);
		member.setPeerBankAccountGroup(group);
		member.setDirectDebitAmount(new BigDecimal("12.50"));
		member.setDirectDebitMandate(mandate);
		group.getGroupMemberships().add(member);
		// merge returns the stored copy with its membership.
		return controller.getGenericDao().merge(group);
	}

	/** Does the action in the display's realm as MainWindow does; answers the dialogs it opens in turn */
	@SafeVarargs
	private void run(final Runnable action, final Consumer<Shell>... dialogs) throws Throwable {
		// Handlers are queued before the action blocks in its first modal loop.
		steps.addAll(List.of(dialogs));
		shell.open();
		// Each run starts another answer chain and another 60 s watchdog, which reports how many
		// handlers were never used.
		display.timerExec(200, this::answer);
		display.timerExec(60_000, () -> stop(new AssertionError("still open; dialogs left: " + steps.size())));
		// Runs in the display realm as MainWindow does; anything thrown goes to stop, and the
		// failure is rethrown below.
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
			try {
				action.run();
			} catch (final Throwable t) {
				stop(t);
			}
		});
		if (null != failure) {
			throw failure;
		}
		assertTrue(steps.isEmpty(), "dialogs not shown: " + steps.size());
	}

	private void answer() {
		// Rescheduled first so the next tick can fire inside any modal loop the handler opens.
		display.timerExec(200, this::answer);
		for (final Shell s : display.getShells()) {
			// Nothing is handed over after a failure or with no handler left; seen.add comes last
			// so a shell is marked only when it is actually handed over.
			if (null == failure && !steps.isEmpty() && !s.isDisposed() && s.isVisible() && s.getData() instanceof Window
					&& !(s.getData() instanceof ProgressMonitorDialog) && seen.add(s)) {
				try {
					steps.poll().accept(s);
				} catch (final Throwable t) {
					stop(t);
				}
			}
		}
	}

	private void stop(final Throwable t) {
		// Keeps the first failure; disposing every shell ends the modal loops so run can rethrow.
		failure = null == failure ? t : failure;
		Stream.of(display.getShells()).forEach(Shell::dispose);
	}

	private <T> List<T> readBack(final Class<? extends GenericDao<T>> dao) {
		final EntityManager em = controller.getEntityManager();
		// Clearing the persistence context and evicting the shared cache makes findAll return what
		// was stored rather than objects held in memory.
		em.clear();
		em.getEntityManagerFactory().getCache().evictAll();
		return injector.getInstance(dao).findAll();
	}

	private static List<List<String>> rows(final Table table) {
		return Stream.of(table.getItems()).map(i -> IntStream.range(0, table.getColumnCount()).mapToObj(i::getText).toList())
				.toList();
	}

	/** The first table under the parent has a row with the texts */
	private static void assertRow(final Composite parent, final String... texts) {
		final List<List<String>> rows = rows(find(parent, Table.class, t -> true).orElseThrow());
		// A row matches when it contains every given text, in any column order.
		assertTrue(rows.stream().anyMatch(r -> r.containsAll(List.of(texts))), rows + " has " + List.of(texts));
	}

	private static <C extends Control> C field(final Shell dlg, final Class<C> type, final String property) {
		// Fields are found by the property name stored under the SWTBot widget-key data entry.
		return find(dlg, type, c -> property.equals(c.getData("org.eclipse.swtbot.widget.key"))).orElseThrow(
				() -> new AssertionError("no field " + property + " in " + dlg.getText()));
	}

	private static void type(final Shell dlg, final String property, final String text) {
		field(dlg, Text.class, property).setText(text);
	}

	private static void choose(final Shell dlg, final String property, final String item) {
		final Combo combo = field(dlg, Combo.class, property);
		// The item text must match exactly; Selection is fired by hand since select sends no
		// event.
		combo.select(List.of(combo.getItems()).indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	private static void press(final Composite parent, final String label) {
		// Takes the first visible button with exactly this label, requires it enabled and sends
		// Selection directly instead of a real click.
		final Button button = find(parent, Button.class, b -> label.equals(b.getText()) && b.isVisible()).orElseThrow(
				() -> new AssertionError("no button " + label));
		assertTrue(button.isEnabled(), label + " is enabled");
		button.notifyListeners(SWT.Selection, new Event());
	}
}

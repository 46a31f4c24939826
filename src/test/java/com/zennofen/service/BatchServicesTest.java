/*
 * Runs the direct debit, credit transfer, mandate, reconciliation, scheduled task and own bank
 * account services against a freshly migrated Derby database under a demo license. open stores one
 * own bank account with a direct debit contract and starts a unit of work. group builds a group of
 * new peer accounts, some with stored mandates, which the tests turn into batches. The tests then
 * follow a mandate's sequence type and status from collection to collection. They also reconcile
 * statement entries against an exported batch and reschedule the reversed transaction. Finally
 * they turn due scheduled tasks into batches and remove an own account that still has tasks.
 */
package com.zennofen.service;

import static iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code.FNAL;
import static iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code.FRST;
import static iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code.OOFF;
import static iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code.RCUR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zennofen.controller.Initializer;
import com.google.inject.persist.UnitOfWork;
import com.zennofen.dao.DirectDebitBatchDao;
import com.zennofen.dao.DirectDebitMandateDao;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.AddSddGroupTemplate;
import com.zennofen.domain.BankStatementEntry;
import com.zennofen.domain.BankStatementEntryType;
import com.zennofen.domain.BatchStatus;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitContract;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.DirectDebitMandateStatus;
import com.zennofen.domain.License;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.PeerBankAccountGroup;
import com.zennofen.domain.PeerBankAccountGroupMembership;
import com.zennofen.domain.ReconciliationStatus;
import com.zennofen.domain.ScheduledTask;
import com.zennofen.domain.ScheduledTaskFrequency;
import com.zennofen.domain.ScheduledTaskStatus;
import com.zennofen.domain.ScheduledTaskType;
import com.zennofen.license.FeatureManager;
import com.zennofen.license.Product;
import com.zennofen.reconciliation.ReconciliationService;
import com.zennofen.testdata.DirectDebitContractData;
import com.zennofen.testdata.OwnBankAccountData;
import com.zennofen.testdata.PeerBankAccountData;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Batches made from groups, mandates' sequence types, reconciliation and scheduled tasks on a migrated database */
class BatchServicesTest {

	@TempDir
	Path dataDir;

	private Injector injector;
	private Initializer initializer;
	/**
	 * Holds the managed copy returned by merge, so it has its id and stored contract.
	 */
	private OwnBankAccount ownBankAccount;
	private DirectDebitBatchService ddService;
	private SepaMandateService mandateService;

	@BeforeEach
	void open() throws Exception {
		final DerbyDatabase db = new DerbyDatabase();
		db.setDbName(dataDir.resolve("db/current").toString());
		db.checkAndMigrateDatabase();
		final License license = new License();
		// A DEMO license caps how many entries a batch may take, which the first test reaches.
		license.setProduct(Product.DEMO);
		injector = Guice.createInjector(db.getJpaPersistModule(),
				binder -> binder.bind(FeatureManager.class).toInstance(new FeatureManager(license)));
		initializer = injector.getInstance(Initializer.class);
		// The unit of work stays open for the whole test, so the EntityManager injected in this
		// thread is the same one throughout.
		injector.getInstance(UnitOfWork.class).begin();
		final DirectDebitContract contract = injector.getInstance(DirectDebitContractData.class).createTestObjects(1).get(0);
		ownBankAccount = injector.getInstance(OwnBankAccountData.class).createTestObjects(1).get(0);
		// The contract is attached before merging, so the account and its contract are stored
		// together.
		ownBankAccount.setDirectDebitContract(contract);
		ownBankAccount = merge(ownBankAccount);
		ddService = injector.getInstance(DirectDebitBatchService.class);
		mandateService = injector.getInstance(SepaMandateService.class);
	}

	@AfterEach
	void close() {
		initializer.stop();
	}

	/**
	 * Merges in a transaction of its own and returns the managed copy; callers must go on with the
	 * returned object, not the argument.
	 */
	private <T> T merge(final T object) {
		final EntityManager em = injector.getInstance(EntityManager.class);
		em.getTransaction().begin();
		final T merged = em.merge(object);
		em.getTransaction().commit();
		return merged;
	}

	/** A group of new accounts; each with a stored mandate of the sequence type where one is given */
	private PeerBankAccountGroup group(final int size, final BigDecimal ddAmount, final BigDecimal ctAmount,
			final SequenceType1Code... mandates) {
		final PeerBankAccountGroup group = new PeerBankAccountGroup();
		group.setName("Club");
		final List<PeerBankAccount> accounts = injector.getInstance(PeerBankAccountData.class).createTestObjects(size);
		for (int i = 0; i < size; i++) {
			final PeerBankAccountGroupMembership member = new PeerBankAccountGroupMembership();
			member.setPeerBankAccount(accounts.get(i));
			member.setPeerBankAccountGroup(group);
			member.setDirectDebitAmount(ddAmount);
			member.setCreditTransferAmount(ctAmount);
			if (i < mandates.length) {
				final DirectDebitMandate mandate = new DirectDebitMandate();
				mandate.setMandateReference("M-" + i + "-" + mandates[i]);
				// The signature date lies one month back, before any collection date used here.
				mandate.setSignatureDate(LocalDate.now().minusMonths(1));
				mandate.setSeqTp(mandates[i]);
				mandate.setDebtor(accounts.get(i));
				mandate.setDirectDebitContract(ownBankAccount.getDirectDebitContract());
				// Each mandate is persisted before its membership refers to it; the whole group is
				// merged at the end.
				injector.getInstance(DirectDebitMandateDao.class).persist(mandate);
				member.setDirectDebitMandate(mandate);
			}
			group.getGroupMemberships().add(member);
		}
		return merge(group);
	}

	private DirectDebitBatch ddBatch(final PeerBankAccountGroup group) {
		// Collects one week from today; whether the license limit was reached is discarded.
		return ddService.createBatch(ownBankAccount, group, LocalDate.now().plusDays(7), new AtomicReference<>(false));
	}

	private DirectDebitMandate mandate(final DirectDebitInitiation ddi) {
		// Finds the stored mandate through the reference the transaction carries.
		return injector.getInstance(DirectDebitMandateDao.class).getByMandateReference(ddi.getMndtId());
	}

	@Test
	void batchFromGroupTemplateHasItsMembersTotalsAndTheLicencesLimit() throws Exception {
		// Three members with amounts 12.345 and 5, only the first with a FRST mandate.
		final PeerBankAccountGroup club = group(3, new BigDecimal("12.345"), new BigDecimal("5"), FRST);
		final DirectDebitBatchDao batchDao = injector.getInstance(DirectDebitBatchDao.class);
		final DirectDebitBatch dd = batchDao.newInstance();
		dd.copyOwnBankAccount(ownBankAccount);
		// The empty batch is stored first so transactions can be added to a persisted batch.
		batchDao.persist(dd);
		final AddSddGroupTemplate template = new AddSddGroupTemplate();
		template.setGroup(club);
		template.setExecutionDate(LocalDate.now().plusDays(9));
		final AtomicReference<Boolean> limitReached = new AtomicReference<>(false);
		// as the batch editor does: in a worker thread, with an entity manager of its own
		final Thread worker = new Thread(() -> ddService.addTransactionsForGroupTemplate(dd, template, limitReached));
		worker.start();
		worker.join();
		final EntityManager em = injector.getInstance(EntityManager.class);
		// Clearing the cache makes the find below read the debtor's transactions from the
		// database.
		em.clear();

		// only the member with a mandate is collected, under it, from the account in the address book
		assertEquals(1, dd.getEntries().size());
		final DirectDebitInitiation ddi = dd.getEntries().get(0);
		final PeerBankAccount debtor = club.getGroupMemberships().stream().filter(m -> null != m.getDirectDebitMandate())
				.findFirst().get().getPeerBankAccount();
		assertEquals(List.of("M-0-FRST", FRST, debtor.getIban(), LocalDate.now().plusDays(9)),
				List.of(ddi.getMndtId(), ddi.getSeqTp(), ddi.getDbtrAcct_Id_IBAN(), ddi.getReqdColltnDt()));
		// The member amount 12.345 is kept as 12.34, not rounded up to 12.35.
		assertEquals(Map.of(Currency.EUR, new BigDecimal("12.34")), ddService.getTotalBatchAmount(dd));
		// The new transaction is linked to the debtor's account in the address book.
		assertEquals(List.of(ddi.getId()), em.find(PeerBankAccount.class, debtor.getId()).getDirectDebitTransactions()
				.stream().map(DirectDebitInitiation::getId).toList());
		assertFalse(limitReached.get());

		final CreditTransferBatchService ctService = injector.getInstance(CreditTransferBatchService.class);
		// Credit transfers need no mandate, so all 27 members qualify at 1.5 each.
		final CreditTransferBatch ct = ctService.createBatch(ownBankAccount, group(27, null, new BigDecimal("1.5")),
				LocalDate.now(), limitReached);
		// The total 37.50 at 1.5 a transfer means 25 entries were taken out of 27, the demo limit,
		// and the flag is set.
		assertEquals(FeatureManager.DEMO_BATCH_LIMIT, ct.getEntries().size());
		assertTrue(limitReached.get());
		assertEquals(Map.of(Currency.EUR, new BigDecimal("37.50")), ctService.getTotalBatchAmount(ct));

		// The clone copies every entry but gets a new message id and new end-to-end ids.
		final CreditTransferBatch copy = ctService.cloneBatch(ct);
		assertEquals(ct.getEntries().size(), copy.getEntries().size());
		assertNotEquals(ct.getMsgId(), copy.getMsgId());
		assertNotEquals(ct.getEntries().get(0).getEndToEndId(), copy.getEntries().get(0).getEndToEndId());
	}

	@Test
	void sequenceTypeFollowsTheMandatesCollections() {
		final PeerBankAccountGroup club = group(2, BigDecimal.TEN, null, FRST, OOFF);
		final DirectDebitBatch first = ddBatch(club);
		final Map<SequenceType1Code, DirectDebitInitiation> bySeqTp = first.getEntries().stream()
				.collect(Collectors.toMap(DirectDebitInitiation::getSeqTp, e -> e));
		assertEquals(Set.of(FRST, OOFF), bySeqTp.keySet());
		// After collection the FRST mandate waits in EXPORTED_FRST, while the one-off mandate
		// becomes FINAL.
		mandateService.updateAfterCollection(first.getEntries());
		assertEquals(DirectDebitMandateStatus.EXPORTED_FRST, mandate(bySeqTp.get(FRST)).getStatus());
		assertEquals(DirectDebitMandateStatus.FINAL, mandate(bySeqTp.get(OOFF)).getStatus());

		// until the first collection is confirmed, the next one is FRST too; the one-off mandate is used up
		final DirectDebitBatch second = ddBatch(club);
		assertEquals(List.of(FRST), second.getEntries().stream().map(DirectDebitInitiation::getSeqTp).toList());
		// Confirming the first collection turns EXPORTED_FRST into ACTIVE, and the sequence type
		// becomes RCUR on both the mandate and the transaction.
		mandateService.updateStatus(second.getEntries(), DirectDebitMandateStatus.EXPORTED_FRST,
				DirectDebitMandateStatus.ACTIVE, null);
		final DirectDebitInitiation ddi = second.getEntries().get(0);
		assertEquals(List.of(RCUR, RCUR, DirectDebitMandateStatus.ACTIVE),
				List.of(ddi.getSeqTp(), mandate(ddi).getSeqTp(), mandate(ddi).getStatus()));

		// a FRST after another collection in the same batch is a time line problem
		final DirectDebitBatch third = ddBatch(club);
		final DirectDebitInitiation earlier = third.getEntries().get(0);
		// The existing entry is moved a day earlier, so the entries added next fall after it.
		earlier.setReqdColltnDt(earlier.getReqdColltnDt().minusDays(1));
		// addTransactions returns the entries it added, which are forced to FRST to create the
		// conflict.
		ddService.addTransactions(third, club, LocalDate.now().plusDays(7), new AtomicReference<>(false))
				.forEach(later -> later.setSeqTp(FRST));
		// fixTimeLineProblems only collects the fixes; apply changes the entries, here turning the
		// later FRST into RCUR.
		final DirectDebitBatchService.TimeLineFixes fixes = ddService.fixTimeLineProblems(third);
		assertTrue(fixes.hasAny());
		fixes.apply();
		assertEquals(RCUR, third.getEntries().get(1).getSeqTp());

		// Collecting with FNAL ends the mandate, so the next batch from the group is empty.
		ddi.setSeqTp(FNAL);
		mandateService.updateAfterCollection(List.of(ddi));
		assertEquals(DirectDebitMandateStatus.FINAL, mandate(ddi).getStatus());
		assertTrue(ddBatch(club).getEntries().isEmpty());
	}

	@Test
	void transactionsPartyGoesToTheAddressBookWithPostalCodeAndCity() {
		final DirectDebitInitiation ddi = new DirectDebitInitiation();
		ddi.setDbtr_Nm("Jan Jansen");
		ddi.setDbtrAcct_Id_IBAN("DE89370400440532013000");
		ddi.setDbtr_PstlAdr_AdrLine2("60311 Frankfurt am Main");
		// importPeer splits the second address line into postal code and city. The Dutch case
		// keeps the letters 3011 AB with the code, so the split is not at the first space.
		PeerBankAccount peer = ddService.importPeer(ddi);
		assertEquals(List.of("60311", "Frankfurt am Main"), List.of(peer.getPostalCode(), peer.getCity()));
		ddi.setDbtrAcct_Id_IBAN("NL91ABNA0417164300");
		ddi.setDbtr_PstlAdr_AdrLine2("3011 AB Rotterdam");
		peer = ddService.importPeer(ddi);
		assertEquals(List.of("3011 AB", "Rotterdam"), List.of(peer.getPostalCode(), peer.getCity()));
	}

	@Test
	void statementEntriesReconcileTheBatchAndReversedTransactionsAreRescheduled() {
		// Two FRST members of 20 each, so the batch totals 40.00.
		final DirectDebitBatch batch = ddBatch(group(2, new BigDecimal("20"), null, FRST, FRST));
		batch.setStatus(BatchStatus.EXPORTED);
		// The common payment information id is what the statement entries below match on.
		batch.getEntries().forEach(e -> e.setPmtInfId("PMT-1"));
		final DirectDebitBatch exported = merge(batch);
		mandateService.updateAfterCollection(exported.getEntries());
		final DirectDebitInitiation returned = exported.getEntries().get(0);
		final DirectDebitInitiation booked = exported.getEntries().get(1);

		// The own IBAN is written lowercase in groups of four, for example "nl91 abna ...", so
		// matching must normalise it.
		final String ownIban = ownBankAccount.getIban().toLowerCase().replaceAll("(.{4})", "$1 ");
		// A 40.00 credit for the whole batch, a 20.00 reversal and a credit to an IBAN that is not
		// an own account.
		final List<BankStatementEntry> entries = List.of(entry(ownIban, "CRDT", "40.00", false),
				entry(ownIban, "DBIT", "20.00", true), entry("NL91ABNA0417164300", "CRDT", "1", false));
		// The reversal names the returned transaction through its end-to-end id.
		entries.get(1).setEndToEndId(returned.getEndToEndId());
		final ReconciliationService service = injector.getInstance(ReconciliationService.class);
		final List<OwnBankAccount> accounts = List.of(ownBankAccount);
		assertTrue(service.getExistingStmtIds(entries, accounts).isEmpty());
		final List<BankStatementEntry> imported = new ArrayList<>();
		final List<BankStatementEntry> notImported = new ArrayList<>();
		// Entries for the own account are stored, while the one for an unknown IBAN goes to
		// notImported.
		service.persist(entries, imported, notImported, accounts, service.getExistingStmtIds(entries, accounts));
		assertEquals(List.of(2, 1), List.of(imported.size(), notImported.size()));
		// The statement id is now stored, so importing it again would be recognised.
		assertEquals(List.of("STMT-1"), new ArrayList<>(service.getExistingStmtIds(entries, accounts)));

		service.reconcile(imported);
		assertEquals(List.of(ReconciliationStatus.OK, ReconciliationStatus.REVERSED),
				imported.stream().map(BankStatementEntry::getReconciliationStatus).toList());
		assertEquals(List.of(ReconciliationStatus.REVERSED, ReconciliationStatus.OK),
				List.of(returned.getReconciliationStatus(), booked.getReconciliationStatus()));
		assertSame(returned, service.findTxByEndToEndId(entries.get(1)));
		// The booked collection moves its mandate on to RCUR.
		assertEquals(RCUR, mandate(booked).getSeqTp());
		assertEquals(List.of(1L, 1L), injector.getInstance(ReportingService.class).getReconciliationStatusStats(exported)
				.stream().map(s -> s.count).toList());

		// Rescheduling makes one new draft batch holding the reversed transaction under the same
		// mandate and marks the original RESCHEDULED.
		final ReconciliationService.RescheduleResult<DirectDebitBatch> result = service.reschedule(exported);
		assertEquals(List.of(1L, 1L), List.of(result.nrBatches, result.nrTransactions));
		final DirectDebitInitiation again = result.batch.getEntries().get(0);
		assertEquals(List.of(returned.getMndtId(), BatchStatus.DRAFT, ReconciliationStatus.NONE),
				List.of(again.getMndtId(), result.batch.getStatus(), again.getReconciliationStatus()));
		assertEquals(ReconciliationStatus.RESCHEDULED, returned.getReconciliationStatus());
	}

	/**
	 * Every entry shares statement id STMT-1, payment information id PMT-1 and type SDD.
	 */
	private static BankStatementEntry entry(final String ownIban, final String cdtDbtInd, final String amount,
			final boolean reversal) {
		final BankStatementEntry entry = new BankStatementEntry();
		entry.setStmtId("STMT-1");
		entry.setOwnIban(ownIban);
		entry.setType(BankStatementEntryType.SDD);
		entry.setCdtDbtInd(cdtDbtInd);
		entry.setAmt(new BigDecimal(amount));
		entry.setRvslInd(reversal);
		entry.setPmtInfId("PMT-1");
		return entry;
	}

	@Test
	void dueScheduledTaskBecomesItsBatch() {
		final PeerBankAccountGroup club = group(2, BigDecimal.ONE, null, RCUR, RCUR);
		final ScheduledTaskService service = injector.getInstance(ScheduledTaskService.class);
		// Three monthly tasks starting one month ago: one month ago, today and next month.
		service.schedule(club, ownBankAccount, ScheduledTaskType.DD, ScheduledTaskFrequency.MONTHLY,
				LocalDate.now().minusMonths(1), 3);
		assertEquals(3L, service.getUpcomingScheduledTaskCount());

		final List<ScheduledTask> due = injector.getInstance(EntityManager.class)
				.createQuery("SELECT t FROM ScheduledTask t WHERE t.executionDate <= CURRENT_DATE", ScheduledTask.class)
				.getResultList();
		// The first two fall on or before today; the third is still ahead.
		assertEquals(2, due.size());
		// Only the first due task is turned into a batch.
		service.createBatch(due.subList(0, 1));
		final ScheduledTask task = due.get(0);
		assertEquals(ScheduledTaskStatus.DONE, task.getScheduledTaskStatus());
		final DirectDebitBatch batch = (DirectDebitBatch) task.getBatch();
		// The batch collects on the task's execution date from the scheduled own account.
		assertEquals(List.of(2, task.getExecutionDate(), ownBankAccount.getIban()), List.of(batch.getEntries().size(),
				batch.getEntries().get(0).getReqdColltnDt(), batch.getAcct_Id_IBAN()));
		assertEquals(2L, service.getUpcomingScheduledTaskCount());

		final OwnBankAccountService accounts = injector.getInstance(OwnBankAccountService.class);
		// An own account with scheduled tasks is kept unless forced. Forcing removes it and clears
		// the task's link to it.
		assertEquals(OwnBankAccountService.RemoveOwnBankAccountsResult.HAS_SCHEDULED_TASKS,
				accounts.removeOwnBankAccounts(List.of(ownBankAccount), false));
		assertEquals(OwnBankAccountService.RemoveOwnBankAccountsResult.REMOVED,
				accounts.removeOwnBankAccounts(List.of(ownBankAccount), true));
		assertNull(task.getOwnBankAccount());
	}
}

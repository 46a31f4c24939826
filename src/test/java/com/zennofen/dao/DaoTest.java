/*
 * Exercises the DAOs against a Derby database in a per-test temporary directory. reopen() migrates
 * the schema, builds a Guice injector from the database's JPA persist module and clears the
 * second-level cache, so what is read after a reopen() comes from the tables rather than from
 * objects held in memory. Each test builds entities with small static factories, persists them
 * through DAOs taken from the current injector, reopens and checks stored values, links between
 * entities, cascades on removal, lookups, single-row settings and licence, date-ordered queries,
 * visibility lists, exported-file replacement and import-profile matching. close() stops the
 * current Initializer, and reopen() calls it first, so only one injector is live at a time.
 */
package com.zennofen.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zennofen.controller.Initializer;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.*;
import com.zennofen.listprovider.DomainObjectListProvider;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DAOs on the Flyway-migrated Derby schema; what is read back comes through a new injector */
class DaoTest {

	/**
	 * Fixed values shared by the factories and the assertions; DAY is the base date from which
	 * every other date here is offset.
	 */
	private static final String CREDITOR_ID = "NL98ZZZ999999990000";
	private static final String OWN_IBAN = "NL91ABNA0417164300";
	private static final String PEER_IBAN = "DE89370400440532013000";
	private static final LocalDate DAY = LocalDate.of(2024, 3, 1);

	@TempDir
	Path dataDir;

	/**
	 * Replaced on each reopen(); entities obtained through an earlier injector are detached from
	 * this one.
	 */
	private Injector injector;
	/**
	 * Non-null only while an injector is running, which is what close() tests.
	 */
	private Initializer initializer;

	/** Opens the migrated database in a new injector after closing the old one, so reads come from the tables */
	@BeforeEach
	void reopen() throws Exception {
		// The previous injector's Initializer is stopped before a new one is built on the same
		// database directory.
		close();
		final DerbyDatabase db = new DerbyDatabase();
		// The temporary directory is new for each test, so each test starts from an empty schema,
		// while reopen() within a test keeps the data.
		db.setDbName(dataDir.resolve("db/current").toString());
		// Migration runs before the injector is created, so the tables exist when the persistence
		// unit starts.
		db.checkAndMigrateDatabase();
		injector = Guice.createInjector(db.getJpaPersistModule());
		initializer = injector.getInstance(Initializer.class);
		// Evicting the second-level cache means a later find cannot be answered from cached state.
		em().getEntityManagerFactory().getCache().evictAll();
	}

	@AfterEach
	void close() {
		// The first @BeforeEach call has no initializer yet, and reopen() calls this method at its
		// start.
		if (null != initializer) {
			initializer.stop();
			initializer = null;
		}
	}

	/**
	 * DAOs are looked up anew on each call, so they always belong to the current injector.
	 */
	private <T> T dao(final Class<T> type) {
		return injector.getInstance(type);
	}

	private EntityManager em() {
		return injector.getInstance(EntityManager.class);
	}

	/**
	 * Asserts exactly one element, printing the collection on failure, and returns it.
	 */
	private static <T> T single(final Collection<T> objects) {
		assertEquals(1, objects.size(), String.valueOf(objects));
		return objects.iterator().next();
	}

	private static <T, V> Set<V> set(final Collection<T> objects, final Function<T, V> property) {
		return objects.stream().map(property).collect(Collectors.toSet());
	}

	/**
	 * Returning the same subtype lets callers chain it for own and peer accounts alike.
	 */
	private static <T extends BankAccount> T account(final T account, final String iban, final String name) {
		account.setIban(iban);
		account.setName(name);
		return account;
	}

	/**
	 * Unlike the other factories this one persists at once, so the contract is stored before any
	 * account or mandate refers to it.
	 */
	private DirectDebitContract contract() {
		final DirectDebitContract contract = new DirectDebitContract();
		contract.setCreditorId(CREDITOR_ID);
		contract.setCountry(CountryCode.NL);
		dao(DirectDebitContractDao.class).persist(contract);
		return contract;
	}

	/**
	 * The mandate is not persisted here; the tests expect it to be stored along with its debtor
	 * account.
	 */
	private static DirectDebitMandate mandate(final PeerBankAccount debtor, final DirectDebitContract contract) {
		final DirectDebitMandate mandate = new DirectDebitMandate();
		mandate.setMandateReference("M-1");
		mandate.setSignatureDate(DAY.minusYears(1));
		mandate.setSeqTp(SequenceType1Code.RCUR);
		mandate.setDirectDebitContract(contract);
		mandate.setDebtor(debtor);
		return mandate;
	}

	/** A membership, added to the group only, as the group member editor does */
	private static PeerBankAccountGroupMembership join(final PeerBankAccount peer, final PeerBankAccountGroup group) {
		final PeerBankAccountGroupMembership membership = new PeerBankAccountGroupMembership();
		membership.setPeerBankAccount(peer);
		membership.setPeerBankAccountGroup(group);
		// Only the group's list is updated, not the peer's; the tests expect persisting the group
		// to store the membership, which the peer then lists after a reopen.
		group.getGroupMemberships().add(membership);
		return membership;
	}

	private static PeerBankAccountGroup group(final String name) {
		final PeerBankAccountGroup group = new PeerBankAccountGroup();
		group.setName(name);
		return group;
	}

	private static DirectDebitInitiation ddi(final DirectDebitBatch batch, final String endToEndId) {
		final DirectDebitInitiation ddi = new DirectDebitInitiation();
		ddi.setEndToEndId(endToEndId);
		ddi.setInstdAmt(new BigDecimal("12.34"));
		batch.addDirectDebitInitiation(ddi);
		return ddi;
	}

	/**
	 * minute sets the creation time: new-ct-b at 12:02 and new-ct-a at 12:01 later read back as a,
	 * b, which shows the stored files are ordered by that time.
	 */
	private static ExportedSepaXmlFile file(final String name, final int minute) {
		final ExportedSepaXmlFile file = new ExportedSepaXmlFile();
		file.setName(name);
		file.setContent(("<Document>" + name + "</Document>").getBytes(StandardCharsets.UTF_8));
		file.setCreDtTm(DAY.atTime(12, minute));
		return file;
	}

	private static Snapshot snapshot(final LocalDateTime created, final SnapshotStatus status) {
		final Snapshot snapshot = new Snapshot();
		snapshot.setDateCreated(created);
		snapshot.setStatus(status);
		return snapshot;
	}

	private static License license(final String serial) {
		final License license = new License();
		license.setSerial(serial);
		license.getFeatures().setOnlineBackup(true);
		return license;
	}

	@Test
	void everyEntityIsStoredInTheMigratedTablesAndReadBack() throws Exception {
		final DirectDebitContract contract = contract();
		final OwnBankAccount own = account(new OwnBankAccount(), OWN_IBAN, "De Bal");
		own.setDirectDebitContract(contract);
		own.getTransactionLimits().setSddMaxAmountPerTransaction(new BigDecimal("500.00"));
		own.getTransactionLimits().setSctMaxNumberPerBatch(10);
		dao(OwnBankAccountDao.class).persist(own);
		final DirectDebitBatch ddBatch = dao(DirectDebitBatchDao.class).newInstance();
		// The batch takes the account's data; the creditor id asserted after the reopen comes
		// through the account's contract.
		ddBatch.copyOwnBankAccount(own);
		final DirectDebitInitiation ddi = ddi(ddBatch, "E2E-DD");
		final ExportedSepaXmlFile file = file("sdd.xml", 0);
		ddBatch.getExportedFiles().add(file);
		dao(DirectDebitBatchDao.class).persist(ddBatch);
		final PeerBankAccount peer = account(new PeerBankAccount(), PEER_IBAN, "Jan Jansen");
		final DirectDebitMandate mandate = mandate(peer, contract);
		// The peer lists a debit that already belongs to ddBatch; the single() checks after the
		// reopen show it is stored once.
		peer.getDirectDebitTransactions().add(ddi);
		dao(PeerBankAccountDao.class).persist(peer);
		final PeerBankAccountGroup group = group("Members");
		group.setUseInCreditTransfer(false);
		// The mandate hangs on the membership, which is stored when the group is persisted.
		join(peer, group).setDirectDebitMandate(mandate);
		dao(PeerBankAccountGroupDao.class).persist(group);
		final CreditTransferBatch ctBatch = dao(CreditTransferBatchDao.class).newInstance();
		ctBatch.setAcct_Ccy(Currency.GBP);
		final CreditTransferInitiation cti = new CreditTransferInitiation();
		cti.setCdtr_Nm("Supplier Ltd");
		cti.setReqdExctnDt(DAY);
		ctBatch.addCreditTransferInitiation(cti);
		dao(CreditTransferBatchDao.class).persist(ctBatch);
		final BankStatementEntry entry = new BankStatementEntry();
		entry.setBookgDt(DAY);
		entry.setType(BankStatementEntryType.SDD);
		dao(BankStatementEntryDao.class).persist(entry);
		final ScheduledTask task = new ScheduledTask();
		task.setScheduledTaskType(ScheduledTaskType.DD);
		task.setGroup(group);
		task.setOwnBankAccount(own);
		task.setBatch(ddBatch);
		dao(ScheduledTaskDao.class).persist(task);
		dao(SnapshotDao.class).persist(snapshot(DAY.atTime(9, 30), SnapshotStatus.UPLOADED));
		// The message is built from JSON bytes; its subject is later read back per language.
		dao(MessageDao.class).persist(new Message("{\"date\":\"2024-03-01\",\"subject\":{\"en\":\"Hello\"}}"
				.getBytes(StandardCharsets.UTF_8), false));
		final List<ImportProfile> profiles = List.of(new CreditTransferInitiationImportProfile(),
				new DirectDebitInitiationImportProfile(), new DirectDebitMandateImportProfile(),
				new OwnBankAccountImportProfile(), new PeerBankAccountImportProfile());
		for (final ImportProfile profile : profiles) {
			profile.setImportProfileName(profile.getClass().getSimpleName());
			// Each profile maps its first mapping property to a column named after its class, so
			// the profiles can be told apart after reading back.
			profile.setColumn(profile.mappingProperties().get(0), "column of " + profile.getClass().getSimpleName());
		}
		// Each profile is stored through its own DAO, but all are read back together through
		// ImportProfileDao.findAll.
		dao(CreditTransferInitiationImportProfileDao.class).persist((CreditTransferInitiationImportProfile) profiles.get(0));
		dao(DirectDebitInitiationImportProfileDao.class).persist((DirectDebitInitiationImportProfile) profiles.get(1));
		dao(DirectDebitMandateImportProfileDao.class).persist((DirectDebitMandateImportProfile) profiles.get(2));
		dao(OwnBankAccountImportProfileDao.class).persist((OwnBankAccountImportProfile) profiles.get(3));
		dao(PeerBankAccountImportProfileDao.class).persist((PeerBankAccountImportProfile) profiles.get(4));
		// The no-argument getter creates the settings row when none exists.
		final ApplicationSettings settings = dao(ApplicationSettingsDao.class).getApplicationSettings();
		settings.setUiLanguage(UiLanguage.nl);
		// Advancing the BTL91 sequence once from its start is read back as sequence number 1.
		settings.getBtl91SeqState().next(DAY);
		dao(ApplicationSettingsDao.class).merge(settings);

		// Everything below is read through a new injector with an empty cache.
		reopen();
		final OwnBankAccount readOwn = single(dao(OwnBankAccountDao.class).findAll());
		assertEquals(CountryCode.NL, readOwn.getDirectDebitContract().getCountry());
		// compareTo ignores scale, so the stored value need not keep the scale of 500.00 to pass.
		assertEquals(0, new BigDecimal("500").compareTo(readOwn.getTransactionLimits().getSddMaxAmountPerTransaction()));
		assertEquals(10, readOwn.getTransactionLimits().getSctMaxNumberPerBatch());
		final PeerBankAccount readPeer = single(dao(PeerBankAccountDao.class).findAll());
		final DirectDebitMandate readMandate = single(readPeer.getMandates());
		assertEquals(SequenceType1Code.RCUR, readMandate.getSeqTp());
		// Within one persistence context the account and the mandate must share one contract
		// instance.
		assertSame(readOwn.getDirectDebitContract(), readMandate.getDirectDebitContract());
		assertEquals("E2E-DD", single(readPeer.getDirectDebitTransactions()).getEndToEndId());
		final PeerBankAccountGroupMembership readMembership = single(readPeer.getGroupMemberships());
		assertSame(readMandate, readMembership.getDirectDebitMandate());
		final PeerBankAccountGroup readGroup = readMembership.getPeerBankAccountGroup();
		assertEquals("Members", readGroup.getName());
		// useInDirectDebit was never set, so true is the expected default.
		assertTrue(readGroup.isUseInDirectDebit());
		assertFalse(readGroup.isUseInCreditTransfer());
		final DirectDebitBatch readDd = single(dao(DirectDebitBatchDao.class).findAll());
		assertEquals(ddBatch.getMsgId(), readDd.getMsgId());
		assertEquals(CREDITOR_ID, readDd.getCdtrSchmeId_Id());
		// Each entry points back to its batch as the same instance.
		assertSame(readDd, single(readDd.getEntries()).getBatch());
		assertEquals(0, new BigDecimal("12.34").compareTo(readDd.getEntries().get(0).getInstdAmt()));
		assertEquals(file.getHash(), single(readDd.getExportedFiles()).getHash());
		final CreditTransferBatch readCt = single(dao(CreditTransferBatchDao.class).findAll());
		assertEquals(Currency.GBP, readCt.getAcct_Ccy());
		assertEquals(DAY, single(readCt.getEntries()).getReqdExctnDt());
		final ScheduledTask readTask = single(dao(ScheduledTaskDao.class).findAll());
		assertSame(readOwn, readTask.getOwnBankAccount());
		assertSame(readDd, readTask.getBatch());
		// A task that was given no status is expected to be PLANNED.
		assertEquals(ScheduledTaskStatus.PLANNED, readTask.getScheduledTaskStatus());
		// The group lists the task that refers to it.
		assertSame(readTask, single(readGroup.getScheduledTasks()));
		assertEquals(BankStatementEntryType.SDD, single(dao(BankStatementEntryDao.class).findAll()).getType());
		assertEquals(DAY.atTime(9, 30), single(dao(SnapshotDao.class).findAll()).getDateCreated());
		assertEquals("Hello", single(dao(MessageDao.class).findAll()).getLocalizedSubject("en"));
		final Map<Class<?>, ImportProfile> readProfiles = dao(ImportProfileDao.class).findAll().stream()
				.collect(Collectors.toMap(Object::getClass, Function.identity()));
		assertEquals(set(profiles, Object::getClass), readProfiles.keySet());
		for (final ImportProfile profile : profiles) {
			assertEquals(profile.columns(), readProfiles.get(profile.getClass()).columns());
		}
		assertInstanceOf(DirectDebitMandateImportProfile.class,
				dao(ImportProfileDao.class).getByName("DirectDebitMandateImportProfile"));
		// Passing false reads without creating a row, so a null here would mean the earlier merge
		// was lost.
		final ApplicationSettings readSettings = dao(ApplicationSettingsDao.class).getApplicationSettings(false);
		assertEquals(UiLanguage.nl, readSettings.getUiLanguage());
		assertEquals(1, readSettings.getBtl91SeqState().getSeqNr());
	}

	@Test
	void lookupsByIbanReferenceCreditorIdAndProperty() {
		final DirectDebitContract contract = contract();
		dao(OwnBankAccountDao.class).persist(account(new OwnBankAccount(), OWN_IBAN, "De Bal"));
		final PeerBankAccount peer = account(new PeerBankAccount(), PEER_IBAN, "Jan Jansen");
		final DirectDebitMandate mandate = mandate(peer, contract);
		dao(PeerBankAccountDao.class).persist(peer);
		dao(PeerBankAccountDao.class).persist(account(new PeerBankAccount(), "BE68 5390 0754 7034", "Spaced"));

		// Lookup by IBAN ignores case and spaces in the argument.
		assertEquals(OWN_IBAN, dao(OwnBankAccountDao.class).getByIban("nl91 abna 0417 1643 00").getIban());
		// The own-account DAO does not find the peer's IBAN.
		assertNull(dao(OwnBankAccountDao.class).getByIban(PEER_IBAN));
		// A blank IBAN finds nothing.
		assertNull(dao(OwnBankAccountDao.class).getByIban(" "));
		assertSame(peer, dao(PeerBankAccountDao.class).getByIban("de89 3704 0044 0532 0130 00"));
		// An IBAN stored with spaces is found by the same spaced form.
		assertEquals("Spaced", dao(PeerBankAccountDao.class).getByIban("BE68 5390 0754 7034").getName());
		assertSame(mandate, dao(DirectDebitMandateDao.class).getByMandateReference("M-1"));
		assertNull(dao(DirectDebitMandateDao.class).getByMandateReference("M-2"));
		assertSame(contract, dao(DirectDebitContractDao.class).getByCreditorId(CREDITOR_ID));
		assertNull(dao(DirectDebitContractDao.class).getByCreditorId("DE98ZZZ09999999999"));
		assertEquals(List.of(peer), dao(PeerBankAccountDao.class).findByProperty(PeerBankAccount_.name, "Jan Jansen"));
		// Passing null matches accounts whose BIC is null, here both peers.
		assertEquals(2, dao(PeerBankAccountDao.class).findByProperty(PeerBankAccount_.bic, null).size());
		// countAll counts only peer accounts, not the own account.
		assertEquals(2, dao(PeerBankAccountDao.class).countAll());

		// a new direct debit takes sequence type and signature date from the stored mandate it names
		final DirectDebitInitiation ddi = new DirectDebitInitiation();
		ddi.setMndtId("M-1");
		// setDefaults finds the stored mandate by mndtId and copies its sequence type and
		// signature date.
		dao(DirectDebitInitiationDao.class).setDefaults(ddi);
		assertEquals(SequenceType1Code.RCUR, ddi.getSeqTp());
		assertEquals(mandate.getSignatureDate(), ddi.getDtOfSgntr());
	}

	@Test
	void settingsAndLicenceAreSingleRows() throws Exception {
		final ApplicationSettingsDao settingsDao = dao(ApplicationSettingsDao.class);
		// With false nothing is created, so an empty table yields null.
		assertNull(settingsDao.getApplicationSettings(false));
		// The no-argument getter creates the row once and then returns that same instance.
		assertSame(settingsDao.getApplicationSettings(), settingsDao.getApplicationSettings());
		final LicenseDao licenseDao = dao(LicenseDao.class);
		assertNull(licenseDao.getLicense());
		// With no old licence and an unsigned new one, nothing is stored.
		licenseDao.updateLicense(null, license("ZF-NEW"));
		assertNull(licenseDao.getLicense(), "an unsigned licence is not stored");
		// persist stores the licence directly, without the signature check of updateLicense.
		licenseDao.persist(license("ZF-OLD"));
		final License renewed = license("ZF-RENEWED");
		renewed.setSignature(Base64.getEncoder().encodeToString(new byte[256]));
		assertFalse(renewed.verify());
		// The renewed licence fails verify(), as asserted just above, and the old serial is what
		// remains after the reopen.
		licenseDao.updateLicense(licenseDao.getLicense(), renewed);

		reopen();
		// Two calls to the creating getter still leave a single settings row.
		assertEquals(1, dao(ApplicationSettingsDao.class).countAll());
		// A new settings row is expected to default to DAILY updates.
		assertEquals(UpdateFrequency.DAILY, dao(ApplicationSettingsDao.class).getApplicationSettings(false).getUpdateFrequency());
		final License readLicense = single(dao(LicenseDao.class).findAll());
		assertEquals("ZF-OLD", readLicense.getSerial());
		// The single licence row is kept under STANDALONE_ID.
		assertEquals(License.STANDALONE_ID, readLicense.getId());
		assertTrue(readLicense.getFeatures().isOnlineBackup());
	}

	@Test
	void snapshotsAndStatementEntriesAreFoundByDate() {
		final SnapshotDao snapshotDao = dao(SnapshotDao.class);
		// With no snapshots stored, nothing is found.
		assertNull(snapshotDao.findMostRecent(false));
		snapshotDao.persist(snapshot(DAY.atStartOfDay(), SnapshotStatus.UPLOADED));
		snapshotDao.persist(snapshot(DAY.plusDays(1).atStartOfDay(), SnapshotStatus.LOCAL));
		// A snapshot without a creation date must not be taken as the most recent.
		snapshotDao.persist(snapshot(null, SnapshotStatus.REMOTE));
		// With false the LOCAL snapshot of the later day wins; with true it is passed over and the
		// UPLOADED one is returned.
		assertEquals(SnapshotStatus.LOCAL, snapshotDao.findMostRecent(false).getStatus());
		assertEquals(SnapshotStatus.UPLOADED, snapshotDao.findMostRecent(true).getStatus());

		final BankStatementEntryDao entryDao = dao(BankStatementEntryDao.class);
		// Entries are persisted newest first, so the order of the results must come from the
		// query, not from insertion.
		for (int day = 3; day >= 0; day--) {
			final BankStatementEntry entry = new BankStatementEntry();
			entry.setBookgDt(DAY.plusDays(day));
			entryDao.persist(entry);
		}
		final Function<List<BankStatementEntry>, List<Integer>> days = entries -> entries.stream()
				.map(e -> e.getBookgDt().getDayOfMonth()).collect(Collectors.toList());
		// getTop(2) returns the two latest booking dates, newest first: days 4 and 3.
		assertEquals(List.of(4, 3), days.apply(entryDao.getTop(2)));
		final BankStatementEntryDao.Range range = entryDao.getRange(DAY.plusDays(1), DAY.plusDays(2));
		// The range includes both ends and lists newest first: days 2 and 3 give [3, 2].
		assertEquals(List.of(3, 2), days.apply(range.getList()));
		final List<Object> changes = new ArrayList<>();
		// The range fires a property change with the new start date when it is set.
		range.addPropertyChangeListener("startDate", e -> changes.add(e.getNewValue()));
		range.setStartDate(DAY);
		assertEquals(List.of(DAY), changes);
		// After the start date moves back one day, the list includes day 1.
		assertEquals(List.of(3, 2, 1), days.apply(range.getList()));
		range.setEndDate(null);
		// A null end date removes the upper bound, so day 4 returns.
		assertEquals(List.of(4, 3, 2, 1), days.apply(range.getList()));
	}

	@Test
	void batchesByVisibilityAndTheirExportedFiles() throws Exception {
		final CreditTransferBatchDao ctDao = dao(CreditTransferBatchDao.class);
		final List<CreditTransferBatch> batches = new ArrayList<>();
		for (final Visibility visibility : List.of(Visibility.VISIBLE, Visibility.VISIBLE, Visibility.ARCHIVED)) {
			final CreditTransferBatch batch = ctDao.newInstance();
			batch.setVisibility(visibility);
			// Creation times of 8:00, 9:00 and 10:00 give the batches a fixed newest-first order.
			batch.setCreDtTm(DAY.atTime(8 + batches.size(), 0));
			// Each batch starts with an old file so replacement can be seen deleting it.
			batch.getExportedFiles().add(file("old-ct", 0));
			ctDao.persist(batch);
			batches.add(batch);
		}
		// newInstance gives each batch its own message id.
		assertNotEquals(batches.get(0).getMsgId(), batches.get(1).getMsgId());
		// msgIdExists finds the archived batch too.
		assertTrue(ctDao.msgIdExists(batches.get(2).getMsgId()));
		final DirectDebitBatch ddBatch = dao(DirectDebitBatchDao.class).newInstance();
		ddBatch.getExportedFiles().add(file("old-dd", 0));
		dao(DirectDebitBatchDao.class).persist(ddBatch);

		final List<Visibility> shown = new ArrayList<>(List.of(Visibility.VISIBLE));
		// The supplier is read on each getList(), so changing shown changes later results without
		// a new provider.
		final DomainObjectListProvider<CreditTransferBatch> list = ctDao.getByVisibility(() -> shown);
		// Only visible batches, newest first: index 1 at 9:00 before index 0 at 8:00.
		assertEquals(List.of(batches.get(1), batches.get(0)), list.getList());
		shown.add(Visibility.ARCHIVED);
		assertEquals(List.of(batches.get(2), batches.get(1), batches.get(0)), list.getList());
		shown.clear();
		// An empty visibility list yields no batches.
		assertTrue(list.getList().isEmpty());
		assertEquals(List.of(ddBatch), dao(DirectDebitBatchDao.class).getByVisibility(() -> List.of(Visibility.VISIBLE)).getList());

		// a managed batch; after reopening a detached one from the closed injector, and none as when deleting
		ctDao.replaceExportedFiles(batches.get(0), List.of(file("new-ct-b", 2), file("new-ct-a", 1)));
		assertEquals(Set.of("new-ct-a", "new-ct-b"), set(batches.get(0).getExportedFiles(), ExportedFile::getName));
		reopen();
		// ddBatch is now detached from the stopped injector, yet its files are still replaced.
		dao(DirectDebitBatchDao.class).replaceExportedFiles(ddBatch, List.of(file("new-dd", 1)));
		assertEquals("new-dd", single(ddBatch.getExportedFiles()).getName());
		// null removes all exported files of the batch.
		dao(CreditTransferBatchDao.class).replaceExportedFiles(batches.get(1), null);
		reopen();
		final Map<Long, CreditTransferBatch> read = dao(CreditTransferBatchDao.class).findAll().stream()
				.collect(Collectors.toMap(CreditTransferBatch::getId, Function.identity()));
		// Read back in creation-time order: a at 12:01, then b at 12:02.
		assertEquals(List.of("new-ct-a", "new-ct-b"), read.get(batches.get(0).getId()).getExportedFiles().stream()
				.map(ExportedFile::getName).collect(Collectors.toList()));
		assertTrue(read.get(batches.get(1).getId()).getExportedFiles().isEmpty());
		assertEquals("new-dd", single(single(dao(DirectDebitBatchDao.class).findAll()).getExportedFiles()).getName());
		// Four files remain: new-ct-a, new-ct-b, new-dd and the old file of the archived batch,
		// which was never replaced; the other three old files are gone.
		assertEquals(4L, em().createQuery("SELECT COUNT(f) FROM ExportedFile f").getSingleResult(),
				"the replaced files are deleted");
	}

	@Test
	void transactionsGoWithTheirBatchEvenWhenInAPeersHistory() throws Exception {
		final DirectDebitBatch batch = dao(DirectDebitBatchDao.class).newInstance();
		// Three debits belong to the batch, and the peer's history holds the first two.
		final List<DirectDebitInitiation> ddis = List.of(ddi(batch, "R1"), ddi(batch, "R2"), ddi(batch, "R3"));
		batch.getExportedFiles().add(file("dd.xml", 0));
		dao(DirectDebitBatchDao.class).persist(batch);
		final PeerBankAccount peer = account(new PeerBankAccount(), PEER_IBAN, "Jan Jansen");
		peer.getDirectDebitTransactions().addAll(ddis.subList(0, 2));
		dao(PeerBankAccountDao.class).persist(peer);
		final ScheduledTask task = new ScheduledTask();
		task.setBatch(batch);
		dao(ScheduledTaskDao.class).persist(task);

		// Removing R2 updates the batch's list at once; after the reopen it is also gone from
		// storage and from the peer's history.
		dao(DirectDebitInitiationDao.class).removeFromBatch(batch, List.of(ddis.get(1)));
		assertEquals(List.of(ddis.get(0), ddis.get(2)), batch.getEntries());
		reopen();
		final DirectDebitBatch read = single(dao(DirectDebitBatchDao.class).findAll());
		assertEquals(Set.of("R1", "R3"), set(dao(DirectDebitInitiationDao.class).findByBatch(read),
				DirectDebitInitiation::getEndToEndId));
		assertEquals("R1", single(single(dao(PeerBankAccountDao.class).findAll()).getDirectDebitTransactions())
				.getEndToEndId());

		// as the batches view deletes: files first, then the batch; here the stale one of the closed injector
		dao(CreditTransferBatchDao.class).replaceExportedFiles(batch, null);
		// Removing the batch deletes its debits and drops them from the peer's history, while the
		// scheduled task survives with its batch cleared.
		dao(DirectDebitBatchDao.class).removeGeneric(batch);
		reopen();
		assertEquals(0, dao(DirectDebitBatchDao.class).countAll());
		assertEquals(0, dao(DirectDebitInitiationDao.class).countAll());
		assertEquals(0L, em().createQuery("SELECT COUNT(f) FROM ExportedFile f").getSingleResult());
		assertTrue(single(dao(PeerBankAccountDao.class).findAll()).getDirectDebitTransactions().isEmpty());
		assertNull(single(dao(ScheduledTaskDao.class).findAll()).getBatch());
	}

	@Test
	void groupsMembershipsAndImportProfileMatching() throws Exception {
		final PeerBankAccount peer = account(new PeerBankAccount(), PEER_IBAN, "Jan Jansen");
		final DirectDebitMandate mandate = mandate(peer, contract());
		dao(PeerBankAccountDao.class).persist(peer);
		final PeerBankAccountGroup first = group("First");
		final PeerBankAccountGroup second = group("Second");
		// Only the first membership carries a mandate.
		join(peer, first).setDirectDebitMandate(mandate);
		join(peer, second);
		dao(PeerBankAccountGroupDao.class).persist(first);
		dao(PeerBankAccountGroupDao.class).persist(second);

		reopen();
		final DomainObjectListProvider<PeerBankAccountGroup> others = dao(PeerBankAccountGroupDao.class)
				.getAllExcept(Set.of(first));
		assertEquals(Set.of("Second"), set(others.getList(), PeerBankAccountGroup::getName));
		dao(PeerBankAccountGroupDao.class).persist(group("Third"));
		assertEquals(Set.of("Second", "Third"), set(others.getList(), PeerBankAccountGroup::getName));
		final PeerBankAccount readPeer = dao(PeerBankAccountDao.class).getByIban(PEER_IBAN);
		// The peer is a member of both groups.
		assertEquals(2, dao(PeerBankAccountGroupMembershipDao.class).getMemberships(readPeer).size());
		// Removing a group removes its membership but leaves the peer.
		dao(PeerBankAccountGroupDao.class).remove(
				single(dao(PeerBankAccountGroupDao.class).findByProperty(PeerBankAccountGroup_.name, "Second")));
		reopen();
		assertEquals(1, dao(PeerBankAccountGroupMembershipDao.class).countAll());
		// Removing the peer also removes its remaining membership and its mandate, while both
		// remaining groups stay.
		dao(PeerBankAccountDao.class).remove(dao(PeerBankAccountDao.class).getByIban(PEER_IBAN));
		reopen();
		assertEquals(0, dao(PeerBankAccountGroupMembershipDao.class).countAll());
		assertEquals(0, dao(DirectDebitMandateDao.class).countAll());
		assertEquals(2, dao(PeerBankAccountGroupDao.class).countAll());

		final PeerBankAccountImportProfile small = new PeerBankAccountImportProfile();
		small.setName("Name");
		small.setIban("IBAN");
		final PeerBankAccountImportProfile large = new PeerBankAccountImportProfile();
		large.setName("Name");
		large.setIban("IBAN");
		large.setBic("BIC");
		large.setCity("City");
		final List<PeerBankAccountImportProfile> profiles = List.of(small, large);
		final ImportProfileDao profileDao = dao(ImportProfileDao.class);
		// Every header the large profile maps is present, with " IBAN " matching once trimmed, so
		// it wins.
		assertSame(large, profileDao.getBestMatch(List.of("Name", " IBAN ", "BIC", "City"), profiles));
		// The large profile's BIC and City headers are absent, so the small one is chosen; the
		// extra Amount header does not stop it.
		assertSame(small, profileDao.getBestMatch(List.of("Name", "IBAN", "Amount"), profiles));
		// With none of the mapped headers present, no profile is returned.
		assertNull(profileDao.getBestMatch(List.of("Amount"), profiles));
	}
}

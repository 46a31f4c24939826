/*
 * Integration tests run the direct debit and credit transfer validators against a Derby database
 * built fresh in a temporary folder for each test. The setup stores one own bank account and an
 * exported batch holding a collection of mandate M-1 one month back, which the direct debit checks
 * then meet as an earlier collection. Each test validates leniently first, then switches on strict
 * validation, which the tests show is needed for the date and BIC checks.
 */
package com.zennofen.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zennofen.controller.Initializer;
import com.zennofen.dao.DirectDebitBatchDao;
import com.zennofen.dao.DirectDebitInitiationDao;
import com.zennofen.dao.OwnBankAccountDao;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.BatchStatus;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.service.IbanBicConverterImpl;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Direct debits and credit transfers checked against the stored own bank account and earlier collections */
class TransactionValidatorTest {

	private static final String OWN_IBAN = "NL91ABNA0417164300";
	private static final String CREDITOR_ID = "NL79ZZZ999999990000";
	/**
	 * This is taken once when the class loads, and all dates derive from it, so the expected
	 * messages hold on any day.
	 */
	private static final LocalDate TODAY = LocalDate.now();

	/**
	 * A new folder is made per test, so each test gets its own database.
	 */
	@TempDir
	Path dir;

	private Injector injector;

	@BeforeEach
	void open() throws Exception {
		final DerbyDatabase db = new DerbyDatabase();
		db.setDbName(dir.resolve("db/current").toString());
		// The schema is built in the empty folder before the injector's persistence module is made
		// from the database.
		db.checkAndMigrateDatabase();
		injector = Guice.createInjector(db.getJpaPersistModule());
		// The Initializer is fetched before any DAO is used and is stopped again in close.
		injector.getInstance(Initializer.class);
		final OwnBankAccount own = new OwnBankAccount();
		own.setIban(OWN_IBAN);
		injector.getInstance(OwnBankAccountDao.class).persist(own);
		final DirectDebitBatch exported = new DirectDebitBatch();
		exported.setStatus(BatchStatus.EXPORTED);
		exported.setCdtrSchmeId_Id(CREDITOR_ID);
		final DirectDebitInitiation earlier = ddi(SequenceType1Code.FRST, TODAY.minusMonths(1));
		// Only the batch carries the creditor identifier, yet checksDirectDebits still expects
		// this to count as an earlier collection of M-1.
		earlier.setCdtrSchmeId_Id(null);
		exported.addDirectDebitInitiation(earlier);
		injector.getInstance(DirectDebitBatchDao.class).persist(exported);
	}

	@AfterEach
	void close() {
		injector.getInstance(Initializer.class).stop();
	}

	/**
	 * This builds a collection with the own IBAN as creditor account, a German debtor IBAN,
	 * mandate M-1 and a fixed signature date.
	 */
	private static DirectDebitInitiation ddi(final SequenceType1Code seqTp, final LocalDate date) {
		final DirectDebitInitiation ddi = new DirectDebitInitiation();
		ddi.setCdtrAcct_Id_IBAN(OWN_IBAN);
		ddi.setCdtrSchmeId_Id(CREDITOR_ID);
		ddi.setDbtr_Nm("Jan Jansen");
		ddi.setDbtrAcct_Id_IBAN("DE89370400440532013000");
		ddi.setMndtId("M-1");
		ddi.setDtOfSgntr(LocalDate.of(2024, 1, 1));
		ddi.setSeqTp(seqTp);
		ddi.setInstdAmt(new BigDecimal("12.34"));
		ddi.setReqdColltnDt(date);
		return ddi;
	}

	@Test
	void checksDirectDebits() {
		// Only CORE and COR1 are allowed local instruments, so B2B is refused further down.
		final DirectDebitInitiationValidator validator = new DirectDebitInitiationValidator(
				injector.getInstance(OwnBankAccountDao.class), injector.getInstance(PeerBankAccountDao.class),
				injector.getInstance(DirectDebitInitiationDao.class), new OwnBankAccountIbanValidatorEmptyOk(),
				new OwnBankAccountBicValidator(), injector.getInstance(MandateIdSeqTpValidator.class),
				new IbanBicConverterImpl(), Set.of("CORE", "COR1"), false, false);
		final DirectDebitInitiation ddi = ddi(SequenceType1Code.RCUR, TODAY.plusMonths(1));
		assertTrue(validator.validate(ddi).isOK(), validator.validate(ddi).getMessage());
		ddi.setSeqTp(SequenceType1Code.FRST);
		// FRST is refused because the setup batch already collected M-1, and the message quotes
		// that collection's date.
		assertEquals("The mandate M-1 was collected before (" + TODAY.minusMonths(1) + "): the sequence type must be RCUR or FNAL.",
				validator.validate(ddi).getMessage());
		ddi.setSeqTp(SequenceType1Code.RCUR);
		ddi.setLclInstrm_Cd("COR1");
		assertTrue(validator.validate(ddi).isOK());
		ddi.setDbtrAcct_Id_IBAN("NL44RABO0123456789");
		// COR1 passed for the German debtor but fails once the debtor IBAN is Dutch.
		assertFalse(validator.validate(ddi).isOK(), "no COR1 to Dutch banks");
		ddi.setLclInstrm_Cd("B2B");
		assertFalse(validator.validate(ddi).isOK(), "not allowed");
		ddi.setLclInstrm_Cd(null);
		ddi.setDbtrAgt_FinInstnId_BIC("INGBNL2A");
		ddi.setReqdColltnDt(TODAY);
		assertTrue(validator.validate(ddi).isOK());
		validator.setStrictValidation(true);
		// Strict mode refuses a BIC other than RABONL2U, the one the RABO bank code of the debtor
		// IBAN gives, and then also a collection date of today.
		assertFalse(validator.validate(ddi).isOK(), "BIC of another bank");
		ddi.setDbtrAgt_FinInstnId_BIC("RABONL2U");
		assertFalse(validator.validate(ddi).isOK(), "collection date too early");
		final AtomicReference<Integer> days = new AtomicReference<>();
		// The day count comes back through the AtomicReference, and two target days are expected.
		ddi.setReqdColltnDt(validator.getNextPossibleDate(ddi, days));
		assertEquals(2, days.get());
		assertTrue(validator.validate(ddi).isOK());
		ddi.setCdtrAcct_Id_IBAN("NL44RABO0123456789");
		assertFalse(validator.validate(ddi).isOK(), "not an own bank account");
	}

	@Test
	void checksCreditTransfers() {
		// Only EUR payments and the category purpose SALA are allowed.
		final CreditTransferInitiationValidator validator = new CreditTransferInitiationValidator(
				injector.getInstance(OwnBankAccountDao.class), injector.getInstance(PeerBankAccountDao.class),
				new OwnBankAccountIbanValidatorEmptyOk(), new OwnBankAccountBicValidator(), new IbanValidator(),
				Set.of(Currency.EUR), Set.of("SALA"), false, true);
		final CreditTransferInitiation cti = new CreditTransferInitiation();
		cti.setDbtrAcct_Id_IBAN(OWN_IBAN);
		cti.setCdtr_Nm("Piet Bakker");
		cti.setCdtrAcct_Id_IBAN("DE89370400440532013000");
		cti.setInstdAmt(BigDecimal.TEN);
		cti.setReqdExctnDt(TODAY.minusDays(1));
		cti.setCtgyPurp_Cd("SALA");
		assertTrue(validator.validate(cti).isOK(), validator.validate(cti).getMessage());
		validator.setStrictValidation(true);
		// An execution date of yesterday passes the lenient checks but not the strict ones.
		assertFalse(validator.validate(cti).isOK(), "in the past");
		cti.setReqdExctnDt(validator.getNextPossibleDate(cti));
		assertTrue(validator.validate(cti).isOK());
		cti.setInstdAmt_Ccy(Currency.CHF);
		assertEquals("Payments in CHF are not possible.", validator.validate(cti).getMessage());
		cti.setInstdAmt_Ccy(null);
		cti.setCdtrAcct_Id_IBAN(null);
		cti.setCdtrAcct_Id_Othr_Id("123456");
		// A plain account number instead of an IBAN needs the creditor agent's BIC.
		assertFalse(validator.validate(cti).isOK(), "account number without BIC");
		cti.setCdtrAgt_FinInstnId_BIC("CITIUS33");
		assertTrue(validator.validate(cti).isOK());
		// The name check uses the SEPA character set, which has neither ü nor &.
		cti.setCdtr_Nm("Müller & Co");
		assertFalse(validator.validate(cti).isOK(), "SEPA characters");
	}
}

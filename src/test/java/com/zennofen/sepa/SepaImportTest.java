/*
 * Reads hand-made SEPA XML files from the test resources into domain batches and checks the mapped
 * fields. Direct debits (pain.008) and credit transfers (pain.001) are each tested in two schema
 * versions, each with its own importer. Every importer is driven in the same order: fromFile
 * unmarshals the file, parse maps it into a batch, and getBatch exposes the batch and its entries.
 * The older-version importers are also given a file of the newer version, whose initiation element
 * comes back null. They are also given damaged copies: where totals, counts or accounts disagree
 * parse throws IOException, and where the XML itself breaks fromFile throws JAXBException.
 */
package com.zennofen.sepa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennofen.domain.CountryCode;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.sepa.pain_001_001_03.SepaCtiImporter;
import com.zennofen.sepa.pain_008_001_02.SepaDdiImporter;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SEPA pain.008 and pain.001 files made by hand from their schemas, read into batches */
class SepaImportTest {

	/**
	 * JUnit gives each test a fresh temporary directory, so damaged copies never touch the
	 * resource files.
	 */
	@TempDir
	Path dir;

	/**
	 * The path is relative, so the tests expect the project root as working directory.
	 */
	static File file(final String name) {
		return new File("src/test/resources/formats/" + name);
	}

	/**
	 * Copies the resource of the same name into the temporary directory with every occurrence of
	 * from replaced by to. The search text must match the file literally, line breaks included, or
	 * the copy is identical to the original.
	 */
	private File damaged(final String name, final String from, final String to) throws IOException {
		return Files.writeString(dir.resolve(name), Files.readString(file(name).toPath()).replace(from, to)).toFile();
	}

	@Test
	void readsPain00800102IntoDirectDebitBatch() throws Exception {
		final SepaDdiImporter importer = new SepaDdiImporter();
		// fromFile must run before parse, which builds the batch returned by getBatch.
		importer.fromFile(file("pain.008.001.02.xml"));
		importer.parse();
		final DirectDebitBatch batch = importer.getBatch();
		assertEquals("SDD-2024-0001", batch.getMsgId());
		assertEquals("NL91ABNA0417164300", batch.getAcct_Id_IBAN());
		assertEquals("NL00ZZZ123456780000", batch.getCdtrSchmeId_Id());
		assertEquals("Sportlaan 1", batch.getPstlAdr_AdrLine1());
		final List<DirectDebitInitiation> ddis = batch.getEntries();
		// The importer keeps one bean per transaction it read, two for this file.
		assertEquals(2, importer.getBeans().size());
		final DirectDebitInitiation first = ddis.get(0);
		// BigDecimal.equals also compares scale, so the amount must keep the two decimals written
		// in the file: 25.00, not 25.
		assertEquals(new BigDecimal("25.00"), first.getInstdAmt());
		assertEquals(Currency.EUR, first.getInstdAmt_Ccy());
		assertEquals("J. Jansen", first.getDbtr_Nm());
		assertEquals("NL37INGB0004727231", first.getDbtrAcct_Id_IBAN());
		assertEquals("INGBNL2A", first.getDbtrAgt_FinInstnId_BIC());
		assertEquals(CountryCode.NL, first.getDbtr_PstlAdr_Ctry());
		assertEquals("M-001", first.getMndtId());
		assertEquals(LocalDate.of(2019, 5, 1), first.getDtOfSgntr());
		assertEquals(SequenceType1Code.RCUR, first.getSeqTp());
		assertEquals("CORE", first.getLclInstrm_Cd());
		assertEquals(LocalDate.of(2024, 3, 8), first.getReqdColltnDt());
		assertEquals("PI-1", first.getPmtInfId());
		assertEquals("E2E-1", first.getEndToEndId());
		assertEquals("Contributie maart", first.getRmtInf_Ustrd());
		// The creditor scheme id is carried on each initiation as well as on the batch.
		assertEquals("NL00ZZZ123456780000", first.getCdtrSchmeId_Id());
		final DirectDebitInitiation second = ddis.get(1);
		// The placeholder NOTPROVIDED in the file is mapped to null, not stored as an end-to-end
		// id.
		assertNull(second.getEndToEndId(), "NOTPROVIDED is no reference");
		// A transaction without a debtor agent BIC in the file yields null here.
		assertNull(second.getDbtrAgt_FinInstnId_BIC());
		// The amendment block sets the flag, the original mandate id and the SMNDA marker for the
		// original debtor agent.
		assertTrue(second.isAmdmntInd());
		assertEquals("M-OLD-2", second.getOrgnlMndtId());
		assertTrue(second.isOrgnlDbtrAgt_SMNDA());

		final SepaDdiImporter other = new SepaDdiImporter();
		// The root element of a version-08 file still unmarshals, but its direct debit initiation
		// stays null, so no batch can come from it.
		assertNull(other.fromFile(file("pain.008.001.08.xml")).getValue().getCstmrDrctDbtInitn(), "another version is not read");
		final SepaDdiImporter wrongSum = new SepaDdiImporter();
		// The control sum 37.50 becomes 37.55 and no longer agrees with the transaction amounts.
		// The replacement also drops the line break, which is why the search text includes it.
		wrongSum.fromFile(damaged("pain.008.001.02.xml", "37.50</CtrlSum>\n<InitgPty>", "37.55</CtrlSum><InitgPty>"));
		assertThrows(IOException.class, wrongSum::parse);
		// After the failed parse no batch is left behind.
		assertNull(wrongSum.getBatch());
		final SepaDdiImporter noAccount = new SepaDdiImporter();
		// Removing the debtor's IBAN element leaves a transaction without an account, which parse
		// refuses.
		noAccount.fromFile(damaged("pain.008.001.02.xml", "<IBAN>NL37INGB0004727231</IBAN>", ""));
		assertThrows(IOException.class, noAccount::parse);
		// Without the closing PmtInf tag the XML is malformed, so fromFile itself throws before
		// parse is reached.
		assertThrows(JAXBException.class, () -> new SepaDdiImporter().fromFile(damaged("pain.008.001.02.xml", "</PmtInf>", "")));
	}

	@Test
	void readsPain00800108IntoDirectDebitBatch() throws Exception {
		// Version 08 has its own importer class with the same simple name in another package,
		// hence the full name.
		final com.zennofen.sepa.pain_008_001_08.SepaDdiImporter importer = new com.zennofen.sepa.pain_008_001_08.SepaDdiImporter();
		importer.fromFile(file("pain.008.001.08.xml"));
		importer.parse();
		final DirectDebitBatch batch = importer.getBatch();
		// In this version the batch also carries the agent's BIC and the initiating party's name.
		assertEquals("COBADEFFXXX", batch.getAgt_FinInstnId_BIC());
		assertEquals("Verein Musterstadt", batch.getInitgPty_Nm());
		assertEquals(1, batch.getEntries().size());
		final DirectDebitInitiation ddi = batch.getEntries().get(0);
		assertEquals(new BigDecimal("99.99"), ddi.getInstdAmt());
		assertEquals("Erika Mustermann", ddi.getDbtr_Nm());
		assertEquals("DE02500105170137075030", ddi.getDbtrAcct_Id_IBAN());
		assertEquals("DEUTDEFFXXX", ddi.getDbtrAgt_FinInstnId_BIC());
		assertEquals("MANDAT-8", ddi.getMndtId());
		assertEquals(SequenceType1Code.FRST, ddi.getSeqTp());
		assertEquals("B2B", ddi.getLclInstrm_Cd());
		assertEquals("DE98ZZZ09999999999", ddi.getCdtrSchmeId_Id());
		assertEquals("OTHR", ddi.getPurp_Cd());
		// The remittance is a structured creditor reference here, not unstructured text.
		assertEquals("RF18539007547034", ddi.getRmtInf_Strd_CdtrRefInf_Ref());
		// With no amendment block in the file the flag reads false.
		assertFalse(ddi.isAmdmntInd());
	}

	@Test
	void readsPain00100103IntoCreditTransferBatch() throws Exception {
		final SepaCtiImporter importer = new SepaCtiImporter();
		importer.fromFile(file("pain.001.001.03.xml"));
		importer.parse();
		final CreditTransferBatch batch = importer.getBatch();
		assertEquals("SCT-2024-0003", batch.getMsgId());
		assertEquals("Bouwbedrijf Hout", batch.getNm());
		assertEquals("NL91ABNA0417164300", batch.getAcct_Id_IBAN());
		// The account currency is read onto the batch itself.
		assertEquals(Currency.EUR, batch.getAcct_Ccy());
		final List<CreditTransferInitiation> ctis = batch.getEntries();
		assertEquals(2, ctis.size());
		final CreditTransferInitiation first = ctis.get(0);
		assertEquals(new BigDecimal("1000.00"), first.getInstdAmt());
		assertEquals("Leverancier Steen BV", first.getCdtr_Nm());
		assertEquals("NL37INGB0004727231", first.getCdtrAcct_Id_IBAN());
		assertEquals("INGBNL2A", first.getCdtrAgt_FinInstnId_BIC());
		// The second postal address line holds postal code and city together.
		assertEquals("3011 AB Rotterdam", first.getCdtr_PstlAdr_AdrLine2());
		assertEquals("ABNANL2A", first.getDbtrAgt_FinInstnId_BIC());
		assertEquals(LocalDate.of(2024, 4, 5), first.getReqdExctnDt());
		assertEquals("NORM", first.getInstrPrty());
		assertEquals("SEPA", first.getSvcLvl_Cd());
		assertEquals("SLEV", first.getChrgBr());
		assertEquals("INV-1001", first.getEndToEndId());
		final CreditTransferInitiation second = ctis.get(1);
		assertEquals(new BigDecimal("250.00"), second.getInstdAmt());
		assertEquals("Verf Holding", second.getUltmtCdtr_Nm());
		assertEquals("Factuur 1002", second.getRmtInf_Ustrd());

		// A version-09 file given to the version-03 importer unmarshals without a credit transfer
		// initiation.
		assertNull(new SepaCtiImporter().fromFile(file("pain.001.001.09.xml")).getValue().getCstmrCdtTrfInitn(),
				"another version is not read");
		final SepaCtiImporter wrongCount = new SepaCtiImporter();
		// The header count is raised to 3 while two transactions remain, so the mismatch makes
		// parse fail.
		wrongCount.fromFile(damaged("pain.001.001.03.xml", "<NbOfTxs>2</NbOfTxs>", "<NbOfTxs>3</NbOfTxs>"));
		assertThrows(IOException.class, wrongCount::parse);
	}

	@Test
	void readsPain00100109IntoCreditTransferBatch() throws Exception {
		// The version-09 importer shares the simple name of the version-03 one, hence the full
		// name.
		final com.zennofen.sepa.pain_001_001_09.SepaCtiImporter importer = new com.zennofen.sepa.pain_001_001_09.SepaCtiImporter();
		importer.fromFile(file("pain.001.001.09.xml"));
		importer.parse();
		final CreditTransferBatch batch = importer.getBatch();
		assertEquals("COBADEFFXXX", batch.getAgt_FinInstnId_BIC());
		final CreditTransferInitiation cti = batch.getEntries().get(0);
		assertEquals(1, batch.getEntries().size());
		assertEquals(new BigDecimal("310.40"), cti.getInstdAmt());
		// The currency is CHF, so the instructed currency comes from the file rather than being
		// fixed to EUR.
		assertEquals(Currency.CHF, cti.getInstdAmt_Ccy());
		assertEquals(LocalDate.of(2024, 4, 10), cti.getReqdExctnDt());
		assertEquals("Uhren AG", cti.getCdtr_Nm());
		assertEquals(CountryCode.CH, cti.getCdtr_PstlAdr_Ctry());
		assertEquals("CH9300762011623852957", cti.getCdtrAcct_Id_IBAN());
		assertEquals("UBSWCHZH80A", cti.getCdtrAgt_FinInstnId_BIC());
		assertEquals("UBS Switzerland AG", cti.getCdtrAgt_FinInstnId_Nm());
		// The creditor agent's name and postal address are read as well as its BIC.
		assertEquals("Bahnhofstrasse 45", cti.getCdtrAgt_FinInstnId_PstlAdr_AdrLine1());
		assertEquals("SHAR", cti.getChrgBr());
		assertEquals("Handel GmbH", cti.getDbtr_Nm());
	}
}

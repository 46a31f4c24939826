/*
 * Builds batches and their entries in memory and exports them with SepaExporter and Btl91Exporter.
 * Each SEPA result is validated against the schemas under target/xsd, and the values named by
 * XPath expressions are compared. The helpers debit, transfer and own fill the fields an export
 * needs; SepaExportServiceTest uses them as well. Further tests cover the three direct debit
 * limits of an own bank account and the fixed-width BTL91 records with their totals per currency.
 */
package com.zennofen.sepa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennofen.domain.CountryCode;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.SddFormat;
import com.zennofen.domain.TransactionLimits;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;

/** SEPA XML of batches, valid against the schemas of the build (target/xsd); transaction limits; BTL91 */
public class SepaExportTest {

	/**
	 * One fixed date used for collection, execution and signature dates, so the expected BTL91
	 * records can contain its digits.
	 */
	static final LocalDate DAY = LocalDate.of(2030, 5, 6);

	/** Validates the XML against the schema and gives the text of the XPath expression (local names) */
	static String check(final byte[] xml, final String schema, final String xpath) throws Exception {
		// The validator throws if the XML does not match the schema, so every call to check also
		// tests schema validity.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(Path.of("target/xsd", schema).toFile())
				.newValidator().validate(new StreamSource(new ByteArrayInputStream(xml)));
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		return XPathFactory.newInstance().newXPath().evaluate(xpath.replaceAll("(?<![@'\\w])([A-Z]\\w*)", "*[local-name()='$1']"),
				factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)));
	}

	/**
	 * The mandate id is built from the amount, so debits with the same amount share one.
	 * initDefaults and createEndToEndId run last, after all fields are set.
	 */
	public static DirectDebitInitiation debit(final String name, final String iban, final String bic, final String amount,
			final SequenceType1Code seqTp) {
		final DirectDebitInitiation e = new DirectDebitInitiation();
		e.setDbtr_Nm(name);
		e.setDbtrAcct_Id_IBAN(iban);
		e.setDbtrAgt_FinInstnId_BIC(bic);
		e.setDbtr_PstlAdr_Ctry(CountryCode.DE);
		e.setDbtr_PstlAdr_AdrLine1("Hauptstraße 5");
		e.setInstdAmt(new BigDecimal(amount));
		e.setMndtId("M-" + amount);
		e.setDtOfSgntr(DAY.minusYears(1));
		e.setSeqTp(seqTp);
		e.setReqdColltnDt(DAY);
		e.setRmtInf_Ustrd("Beitrag " + name);
		e.initDefaults();
		e.createEndToEndId();
		return e;
	}

	/**
	 * Leaves the IBAN null when none is given; a null currency is also allowed.
	 */
	public static CreditTransferInitiation transfer(final String name, final String iban, final String amount,
			final Currency currency) {
		final CreditTransferInitiation e = new CreditTransferInitiation();
		e.setCdtr_Nm(name);
		e.setCdtrAcct_Id_IBAN(iban);
		e.setInstdAmt(new BigDecimal(amount));
		e.setInstdAmt_Ccy(currency);
		e.setReqdExctnDt(DAY);
		e.setRmtInf_Ustrd("Rechnung " + name);
		e.createEndToEndId();
		return e;
	}

	/**
	 * Sets the originator's name, account, BIC, address and organisation id, then lets
	 * setMissingValues fill the rest, such as the message id.
	 */
	public static <B extends com.zennofen.domain.AbstractBatch> B own(final B batch) {
		batch.setNm("Tennisclub Oranje");
		batch.setAcct_Id_IBAN("NL91ABNA0417164300");
		batch.setAgt_FinInstnId_BIC("ABNANL2A");
		batch.setPstlAdr_Ctry(CountryCode.NL);
		batch.setPstlAdr_AdrLine1("Dorpsstraat 1");
		batch.setInitgPty_Id_OrgId_Othr_Id("ABC12");
		batch.setMissingValues();
		return batch;
	}

	@Test
	void directDebitBatchIsPain00800102WithGroupsAndControlSums() throws Exception {
		final DirectDebitBatch batch = own(new DirectDebitBatch());
		batch.setCdtrSchmeId_Id("NL98ZZZ999999990000");
		// An amended mandate that names the original mandate id and has an original debtor agent
		// with SMNDA.
		final DirectDebitInitiation amended = debit("Müller", "DE89370400440532013000", null, "7", SequenceType1Code.FRST);
		amended.setAmdmntInd(true);
		amended.setOrgnlMndtId("OLD-1");
		amended.setOrgnlDbtrAgt_SMNDA(true);
		amended.setRmtInf_Strd_CdtrRefInf_Ref("RF18539007547034");
		// Sums come out with two decimals: 12.345 + 7 + 5.10 appears as 24.44, and the FRST group
		// 12.345 + 7 as 19.34.
		final List<DirectDebitInitiation> entries = List.of(
				debit("Jansen", "NL91ABNA0417164300", "ABNANL2A", "12.345", SequenceType1Code.FRST), amended,
				debit("Smit", "DE89370400440532013000", "COBADEFFXXX", "5.10", SequenceType1Code.RCUR));
		final OwnBankAccount italian = new OwnBankAccount();
		// The Italian SDD format of this account gives the initiating party the issuer CBI.
		italian.setDefaultSddFormat(SddFormat.IT);
		final byte[] xml = SepaExporter.exportDirectDebits(batch, entries, italian);

		final String xsd = "pain.008.001.02.xsd";
		assertEquals("24.44", check(xml, xsd, "/Document/CstmrDrctDbtInitn/GrpHdr/CtrlSum"));
		assertEquals("3", check(xml, xsd, "//GrpHdr/NbOfTxs"));
		assertEquals("CBI", check(xml, xsd, "//InitgPty/Id/OrgId/Othr/Issr"));
		// Debits are grouped by sequence type, so FRST and RCUR give two payment information
		// blocks.
		assertEquals("2", check(xml, xsd, "count(//PmtInf)"));
		assertEquals("19.34 FRST 5.10 RCUR", check(xml, xsd, "concat(//PmtInf[1]/CtrlSum, ' ', //PmtInf[1]//SeqTp, ' ', "
				+ "//PmtInf[2]/CtrlSum, ' ', //PmtInf[2]//SeqTp)"));
		// The payment information id is the message id with the group number appended, here -2 for
		// the RCUR group.
		assertEquals(batch.getMsgId() + "-2", entries.get(2).getPmtInfId());
		// The amended debit has no BIC, so NOTPROVIDED is written; SMNDA and the structured
		// creditor reference appear in the same transaction.
		assertEquals("NOTPROVIDED SMNDA RF18539007547034", check(xml, xsd, "concat(//DrctDbtTxInf[2]/DbtrAgt/FinInstnId/Othr/Id, ' ', "
				+ "//DrctDbtTxInf[2]//OrgnlDbtrAcct/Id/Othr/Id, ' ', //DrctDbtTxInf[2]//Ref)"));
		assertEquals("NL98ZZZ999999990000", check(xml, xsd, "//PmtInf[1]/CdtrSchmeId/Id/PrvtId/Othr/Id"));
	}

	@Test
	void creditTransfersArePain00100103OrOutsideSepaPain00100109() throws Exception {
		final CreditTransferBatch batch = own(new CreditTransferBatch());
		final List<CreditTransferInitiation> sepa = List.of(transfer("Bakker", "NL91ABNA0417164300", "100.50", null),
				transfer("Koch", "DE89370400440532013000", "0.99", Currency.EUR));
		sepa.get(0).setCtgyPurp_Cd("SALA");
		// The third argument is null here, as it is in the other call of this test.
		final byte[] xml = SepaExporter.exportCreditTransfers(batch, sepa, null);
		// 100.50 + 0.99 = 101.49, split into two groups: the first carries category purpose SALA,
		// the second the charge bearer SLEV.
		assertEquals("101.49 2 SALA SLEV", check(xml, "pain.001.001.03.xsd",
				"concat(//GrpHdr/CtrlSum, ' ', count(//PmtInf), ' ', //PmtInf[1]//CtgyPurp/Cd, ' ', //PmtInf[2]/ChrgBr)"));
		// The category purpose is cleared so that the same entry can be reused in the next export.
		sepa.get(0).setCtgyPurp_Cd(null);

		// A CHF transfer to an account with no IBAN moves the whole batch to pain.001.001.09.
		final CreditTransferInitiation swiss = transfer("Keller", null, "1234.5", Currency.CHF);
		swiss.setCdtrAcct_Id_Othr_Id("0235-123456.01");
		swiss.setChrgBr("SHAR");
		final byte[] iso = SepaExporter.exportCreditTransfers(batch, List.of(sepa.get(0), swiss), null);
		// 100.50 + 1234.5 = 1335.00. The second transaction keeps its own currency, charge bearer
		// and non-IBAN account id.
		assertEquals("1335.00 CHF SHAR 0235-123456.01", check(iso, "pain.001.001.09.xsd", "concat(//GrpHdr/CtrlSum, ' ', "
				+ "//CdtTrfTxInf[2]/Amt/InstdAmt/@Ccy, ' ', //CdtTrfTxInf[2]/ChrgBr, ' ', //CdtTrfTxInf[2]/CdtrAcct/Id/Othr/Id)"));
	}

	@Test
	void limitsOfTheOwnBankAccountArePassed() throws Exception {
		// All three limits are broken: 12.34 exceeds 10 per transaction, 12.34 + 5 + 7 = 24.34
		// exceeds 20 per batch, and three entries exceed two.
		final TransactionLimits limits = new TransactionLimits();
		limits.setSddMaxAmountPerTransaction(new BigDecimal("10"));
		limits.setSddMaxAmountPerBatch(new BigDecimal("20"));
		limits.setSddMaxNumberPerBatch(2);
		final List<DirectDebitInitiation> entries = List.of(debit("A", null, null, "12.34", null),
				debit("B", null, null, "5", null), debit("C", null, null, "7", null));
		final SepaExporter.TransactionLimitsResult result = assertThrows(TransactionLimitExceededException.class,
				() -> SepaExporter.checkLimits(DirectDebitBatch.class, entries, limits)).getValidationResults();
		// Each kind of excess is counted once: one transaction over its limit, one batch amount
		// and one batch count.
		assertEquals(List.of(1, 1, 1),
				List.of(result.transactionAmountExceeded, result.batchAmountExceeded, result.batchNumberExceeded));
		// the credit transfer limits are apart; none is set
		SepaExporter.checkLimits(CreditTransferBatch.class, entries, limits);
	}

	@Test
	void btl91HasFixedRecordsAndTotalsPerCurrency() {
		// BTL91 export of a CHF transfer with a non-IBAN account and BIC, and a NOK transfer whose
		// creditor name has a non-ASCII letter.
		final CreditTransferBatch batch = own(new CreditTransferBatch());
		final CreditTransferInitiation swiss = transfer("Keller AG", null, "1234.5", Currency.CHF);
		swiss.setCdtrAcct_Id_Othr_Id("0235-123456.01");
		swiss.setCdtrAgt_FinInstnId_BIC("UBSWCHZH80A");
		// The text is read as US-ASCII and split on CRLF, the line end the records use.
		final String[] lines = new String(Btl91Exporter.export(batch, List.of(swiss, transfer("Åse Berg", "NO9386011117947",
				"10", Currency.NOK)), 3, DAY), StandardCharsets.US_ASCII).split("\r\n");
		// Header, two records for each transfer, a total for each currency and a closing record.
		assertEquals(12, lines.length);
		for (final String line : lines) {
			// Every record has the same fixed width of 192 characters.
			assertEquals(192, line.length(), line);
		}
		assertTrue(lines[0].startsWith("11ABNAX0120300506003TENNISCLUB ORANJE"), lines[0]);
		assertTrue(lines[1].startsWith("210001EUR0417164300CHF00000000123450020300506"), lines[1]);
		assertTrue(lines[2].startsWith("2200010235-123456.01"), lines[2]);
		// The creditor name is written in upper case with Å as A.
		assertTrue(lines[6].startsWith("220002NO9386011117947" + " ".repeat(19) + "ASE BERG"), lines[6]);
		// Each currency gets its own total record; this one is for NOK.
		assertTrue(lines[10].startsWith("31NOK0000000000100000001"), lines[10]);
		// The closing record is checked only at its start.
		assertTrue(lines[11].startsWith("41000012" + "0002"), lines[11]);
	}
}

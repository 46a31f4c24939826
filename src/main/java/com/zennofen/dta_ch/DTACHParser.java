/*
 * Reads Swiss DTA segments of 128 characters into a credit transfer batch, which stays null until
 * parse completes. Each segment 01 starts a payment, or as TA 890 closes the file, and segments 02
 * to 05 fill in the payment last started, by the layout of its type. A running sum of the amounts
 * is checked against the total record, and the batch takes its name and account from the first
 * payment's debtor.
 */
package com.zennofen.dta_ch;

import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;
import com.zennofen.importer.BatchImporter;
import com.zennofen.importer.FixedWidthParser;
import com.zennofen.validation.IbanValidator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

/**
 * Reads a Swiss DTA file (segments of 128 characters) into a credit transfer batch: payments TA 827
 * (domestic, to an account number) and TA 836 (to an IBAN), closed by the total record TA 890 whose total
 * is checked. The ordering party's account and an account number that is no IBAN are kept as the file
 * has them. Other transaction types are not read.
 */
public class DTACHParser extends FixedWidthParser implements BatchImporter<CreditTransferBatch, CreditTransferInitiation> {

	private CreditTransferBatch batch;

	public DTACHParser(final File file) throws FileNotFoundException {
		super(file);
	}

	@Override
	public void parse() throws IOException {
		final CreditTransferBatch read = new CreditTransferBatch();
		// One-element arrays, because the lambda cannot assign the captured locals; they carry the
		// current type and sum from record to record.
		final String[] type = { null };
		final BigDecimal[] sum = { BigDecimal.ZERO };
		forEach(readRecords(128), (record, last) -> {
			final String segment = record.substring(0, 2);
			final List<CreditTransferInitiation> entries = read.getEntries();
			if ("01".equals(segment)) {
				type[0] = record.substring(48, 51);
				// True exactly when one side holds, so an 890 before the end fails, and so does a
				// last record of another type.
				if (last != "890".equals(type[0])) {
					throw new IllegalArgumentException("the total record TA 890 must come last");
				} else if (last && amount(record, 54, 69).compareTo(sum[0]) != 0) {
					throw new IllegalArgumentException("the total does not match the payments");
				} else if (!last) {
					read.addCreditTransferInitiation(payment(record, type[0]));
					sum[0] = sum[0].add(entries.get(entries.size() - 1).getInstdAmt());
				}
			} else if (entries.isEmpty() || last || !segment.matches("0[2-5]")) {
				throw new IllegalArgumentException("segment " + segment + " out of place");
			} else if ("827".equals(type[0])) {
				segment827(entries.get(entries.size() - 1), segment, record);
			} else {
				segment836(entries.get(entries.size() - 1), segment, record);
			}
		});
		// Taken from the first payment, so every batch read needs at least one payment before the
		// total.
		read.setNm(read.getEntries().get(0).getDbtr_Nm());
		read.setAcct_Id_IBAN(read.getEntries().get(0).getDbtrAcct_Id_IBAN());
		batch = read;
	}

	private static CreditTransferInitiation payment(final String record, final String type) {
		// Any other type stops the whole file here, before a payment is built.
		if (!type.matches("827|836")) {
			throw new IllegalArgumentException("transaction type TA " + type + " is not supported");
		}
		final CreditTransferInitiation cti = new CreditTransferInitiation();
		cti.setEndToEndId(text(record, 54, 69));
		cti.setDbtrAcct_Id_IBAN(text(record, 70, 93));
		// TA 827 has its execution date at position 3 and TA 836 at 94. The amount field is three
		// characters longer for TA 836.
		cti.setReqdExctnDt("827".equals(type) ? date(record, 3, "uuMMdd") : date(record, 94, "uuMMdd"));
		cti.setInstdAmt_Ccy(Currency.valueOf(text(record, 100, 102)));
		cti.setInstdAmt(amount(record, 103, "827".equals(type) ? 114 : 117));
		cti.initDefaults();
		return cti;
	}

	/** An amount with a decimal comma */
	private static BigDecimal amount(final String record, final int from, final int to) {
		final String amount = text(record, from, to);
		// Needs digits, a comma, then optional decimals: "150,25" becomes 150.25, while "150.25"
		// or a blank field fails.
		if (null == amount || !amount.matches("[0-9]+,[0-9]*")) {
			throw new IllegalArgumentException("no amount at " + from + "-" + to);
		}
		return new BigDecimal(amount.replace(',', '.'));
	}

	private static void segment827(final CreditTransferInitiation cti, final String segment, final String record) {
		switch (segment) {
			case "02" -> cti.setDbtr_Nm(text(record, 3, 26));
			case "03" -> {
				// The account number may carry a /C/ prefix, which is dropped before the IBAN
				// check.
				account(cti, text(record, 3, 32).replaceFirst("^/C/", ""));
				cti.setCdtr_Nm(text(record, 33, 56));
				cti.setCdtr_PstlAdr_AdrLine1(join(text(record, 57, 80), text(record, 81, 104)));
				cti.setCdtr_PstlAdr_AdrLine2(text(record, 105, 128));
			}
			case "04" -> cti.setRmtInf_Ustrd(join(text(record, 3, 30), text(record, 31, 58), text(record, 59, 86),
					text(record, 87, 114)));
			default -> cti.setUltmtCdtr_Nm(text(record, 33, 56));
		}
	}

	private static void segment836(final CreditTransferInitiation cti, final String segment, final String record) {
		switch (segment) {
			case "02" -> cti.setDbtr_Nm(text(record, 15, 49));
			case "03" -> {
				// A flag of "A" means the field holds a BIC. Any other flag means it holds the
				// bank's name.
				if ("A".equals(text(record, 3, 3))) {
					cti.setCdtrAgt_FinInstnId_BIC(text(record, 4, 38));
				} else {
					cti.setCdtrAgt_FinInstnId_Nm(text(record, 4, 38));
				}
				account(cti, text(record, 74, 107));
			}
			case "04" -> {
				cti.setCdtr_Nm(text(record, 3, 37));
				cti.setCdtr_PstlAdr_AdrLine1(text(record, 38, 72));
				cti.setCdtr_PstlAdr_AdrLine2(text(record, 73, 107));
			}
			default -> {
				// A flag of "S" marks a structured reference, and otherwise the three lines are
				// joined as free text.
				if ("S".equals(text(record, 3, 3))) {
					cti.setRmtInf_Strd_CdtrRefInf_Ref(text(record, 4, 38));
				} else {
					cti.setRmtInf_Ustrd(join(text(record, 4, 38), text(record, 39, 73), text(record, 74, 108)));
				}
			}
		}
	}

	private static void account(final CreditTransferInitiation cti, final String account) {
		// A value that is not a valid IBAN, such as a Swiss account number, goes to the other
		// identification.
		if (IbanValidator.isValid(account)) {
			cti.setCdtrAcct_Id_IBAN(account);
		} else {
			cti.setCdtrAcct_Id_Othr_Id(account);
		}
	}

	@Override
	public Collection<CreditTransferInitiation> getBeans() {
		return batch.getEntries();
	}

	@Override
	public CreditTransferBatch getBatch() {
		return batch;
	}
}

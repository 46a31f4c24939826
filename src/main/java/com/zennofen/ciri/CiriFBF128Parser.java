/*
 * Parses the header into a new batch and keeps its execution date; each record 1 then adds a
 * payment that takes that date and the ordering customer's name and account from the batch, and
 * each record 2 completes the latest payment. The trailer is checked against the payments gathered
 * by then.
 */
package com.zennofen.ciri;

import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a Belgian payment orders file (CIRI-FBF, bank standard "Payment orders", application code 01,
 * lay-out 128): the header with the execution date and the ordering customer, per payment the data records
 * 1 (beneficiary's account, amount, name, first part of the communication) and 2 (address, second part),
 * and the trailer, whose counts and totals are checked. Belgian account numbers are kept as they are.
 */
public class CiriFBF128Parser extends CiriParser<CreditTransferBatch> {

	/**
	 * Set by header and read by every record 1, so it is only valid once the header has been read.
	 */
	private LocalDate executionDate;

	public CiriFBF128Parser(final File file) throws FileNotFoundException {
		super(file);
	}

	@Override
	protected CreditTransferBatch header(final String record) {
		expect(record, 15, "01");
		executionDate = date(record, 17, "ddMMuu");
		final CreditTransferBatch batch = new CreditTransferBatch();
		batch.setAcct_Id_IBAN(text(record, 27, 38));
		batch.setNm(text(record, 39, 64));
		batch.setPstlAdr_AdrLine1(text(record, 65, 90));
		batch.setPstlAdr_AdrLine2(join(text(record, 91, 94), text(record, 95, 116)));
		batch.setAcct_Ccy(Currency.EUR);
		return batch;
	}

	@Override
	protected void data(final CreditTransferBatch batch, final String record) {
		final List<CreditTransferInitiation> entries = batch.getEntries();
		if (record.startsWith("1")) {
			sequence(record, entries.size() + 1);
			final CreditTransferInitiation cti = new CreditTransferInitiation();
			cti.setReqdExctnDt(executionDate);
			cti.setDbtr_Nm(batch.getNm());
			cti.setDbtrAcct_Id_IBAN(batch.getAcct_Id_IBAN());
			cti.setCdtrAcct_Id_Othr_Id(text(record, 24, 35));
			cti.setInstdAmt(amount(record, 36, 47, 2));
			cti.setInstdAmt_Ccy(Currency.EUR);
			cti.setCdtr_Nm(text(record, 48, 73));
			// A record 1 ending in 8 carries a structured creditor reference at 75-127; any other
			// ending makes it free text.
			if (record.endsWith("8")) {
				cti.setRmtInf_Strd_CdtrRefInf_Ref(text(record, 75, 127));
			} else {
				cti.setRmtInf_Ustrd(text(record, 75, 127));
			}
			cti.initDefaults();
			batch.addCreditTransferInitiation(cti);
		} else {
			expect(record, 1, "2");
			// A record 2 carries the number of the payment opened by the record 1 before it, so it
			// is checked against the current count, not count + 1.
			sequence(record, entries.size());
			final CreditTransferInitiation cti = entries.get(entries.size() - 1);
			cti.setCdtr_PstlAdr_AdrLine1(text(record, 7, 32));
			cti.setCdtr_PstlAdr_AdrLine2(join(text(record, 33, 36), text(record, 37, 58)));
			if (null != text(record, 59, 111)) {
				// The first part is padded to 53 characters so the second part at 59-111 follows
				// at a fixed offset, e.g. "ABC" becomes "ABC", 50 blanks, then the second part;
				// trimToNull removes trailing blanks.
				cti.setRmtInf_Ustrd(StringUtils.trimToNull(StringUtils.rightPad(StringUtils.defaultString(cti.getRmtInf_Ustrd()), 53)
						+ record.substring(58, 111)));
			}
		}
	}

	@Override
	protected void trailer(final CreditTransferBatch batch, final String record, final int records) {
		final List<CreditTransferInitiation> entries = batch.getEntries();
		// Counts every record except the header and the trailer: 3 payments, two of them with a
		// record 2, make 7 records and an expected 5.
		total(record, 2, 5, records - 2);
		total(record, 6, 9, entries.size());
		// The total is checked in cents, e.g. 12.34 + 0.66 gives 1300.
		total(record, 10, 21, entries.stream().map(CreditTransferInitiation::getInstdAmt).reduce(BigDecimal.ZERO, BigDecimal::add)
				.movePointRight(2).longValue());
		// The account numbers are summed and only the last 15 digits are kept, the width of 22-36.
		total(record, 22, 36, entries.stream().mapToLong(e -> Long.parseLong(e.getCdtrAcct_Id_Othr_Id())).sum() % 1_000_000_000_000_000L);
	}
}

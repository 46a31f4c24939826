package com.zennofen.ciri;

import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Reads a Belgian direct debit file (CIRI-DOM, domiciliations DOM'80, application code 02, lay-out 128):
 * the header with the creditor's number and account and the memo date, per collection a data record 1
 * (domiciliation number, read as the mandate, amount, creditor's name, communication, reference), and the
 * trailer, whose counts and totals are checked. The file names no debtor: the debtor comes from the mandate.
 * Refunds are not read.
 */
public class CiriDOM128Parser extends CiriParser<DirectDebitBatch> {

	private LocalDate memoDate;

	public CiriDOM128Parser(final File file) throws FileNotFoundException {
		super(file);
	}

	@Override
	protected DirectDebitBatch header(final String record) {
		expect(record, 15, "02");
		memoDate = date(record, 63, "ddMMuu");
		final DirectDebitBatch batch = new DirectDebitBatch();
		batch.setDescription(text(record, 17, 26));
		batch.setCdtrSchmeId_Id(text(record, 38, 48));
		batch.setAcct_Id_IBAN(text(record, 49, 60));
		return batch;
	}

	@Override
	protected void data(final DirectDebitBatch batch, final String record) {
		expect(record, 1, "1");
		sequence(record, batch.getEntries().size() + 1);
		if (record.charAt(17) != '0') {
			throw new IllegalArgumentException("refunds are not read");
		}
		final DirectDebitInitiation ddi = new DirectDebitInitiation();
		ddi.setReqdColltnDt(memoDate);
		ddi.setMndtId(text(record, 6, 17));
		ddi.setInstdAmt(amount(record, 19, 30, 2));
		ddi.setInstdAmt_Ccy(Currency.EUR);
		ddi.setCdtr_Nm(text(record, 31, 56));
		ddi.setCdtrAcct_Id_IBAN(batch.getAcct_Id_IBAN());
		ddi.setCdtrSchmeId_Id(batch.getCdtrSchmeId_Id());
		ddi.setRmtInf_Ustrd(join(text(record, 57, 71), text(record, 72, 86)));
		ddi.setEndToEndId(text(record, 87, 98));
		ddi.initDefaults();
		batch.addDirectDebitInitiation(ddi);
		if (null == batch.getNm()) {
			batch.setNm(ddi.getCdtr_Nm());
		}
	}

	@Override
	protected void trailer(final DirectDebitBatch batch, final String record, final int records) {
		final List<DirectDebitInitiation> entries = batch.getEntries();
		total(record, 2, 5, entries.size());
		total(record, 6, 17, entries.stream().map(DirectDebitInitiation::getInstdAmt).reduce(BigDecimal.ZERO, BigDecimal::add)
				.movePointRight(2).longValue());
		total(record, 18, 32, entries.stream().mapToLong(e -> Long.parseLong(e.getMndtId())).sum() % 1_000_000_000_000_000L);
		total(record, 33, 36, 0);
	}
}

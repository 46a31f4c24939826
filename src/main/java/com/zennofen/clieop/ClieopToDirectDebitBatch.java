/*
 * Flattens the batches of a CLIEOP03 file into one DirectDebitBatch. The batch-level fields (name,
 * account, BIC and description) come from the first batch only. Every transaction of every batch
 * becomes a DirectDebitInitiation that takes its currency, date and creditor name from its own
 * batch. parse must run before getBeans or getBatch, which only hand out the result field that
 * parse fills.
 */
package com.zennofen.clieop;

import static com.zennofen.importer.FixedWidthParser.dutchBic;
import static com.zennofen.importer.FixedWidthParser.dutchIban;
import static com.zennofen.importer.FixedWidthParser.join;

import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.importer.BatchImporter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Turns the direct debit batches (transaction group 10) of a CLIEOP03 file into one direct debit batch;
 * Dutch account numbers become IBANs where {@link com.zennofen.service.IbanBicConverter} can make them.
 */
public class ClieopToDirectDebitBatch extends ClieopParserEventHandlerAdapter
		implements BatchImporter<DirectDebitBatch, DirectDebitInitiation> {

	private DirectDebitBatch result;

	@Override
	public void parse() throws IOException {
		// get(0) below throws IndexOutOfBoundsException if this list is empty.
		final List<ClieopParser.Batch> batches = read(true);
		result = new DirectDebitBatch();
		final ClieopParser.Batch first = batches.get(0);
		result.setNm(first.principal);
		result.setAcct_Id_IBAN(dutchIban(first.account));
		// The BIC is derived from the IBAN set on the line before, so the two steps must stay in
		// this order; the loop repeats this for both accounts.
		result.setAgt_FinInstnId_BIC(dutchBic(result.getAcct_Id_IBAN()));
		result.setDescription(join(first.fixedDescription));
		for (final ClieopParser.Batch batch : batches) {
			for (final ClieopParser.Transaction tx : batch.transactions) {
				final DirectDebitInitiation ddi = new DirectDebitInitiation();
				ddi.setInstdAmt(tx.amount);
				ddi.setInstdAmt_Ccy(Currency.valueOf(batch.currency));
				ddi.setReqdColltnDt(batch.date);
				ddi.setCdtr_Nm(batch.principal);
				ddi.setCdtrAcct_Id_IBAN(dutchIban(tx.payeeAccount));
				ddi.setCdtrAgt_FinInstnId_BIC(dutchBic(ddi.getCdtrAcct_Id_IBAN()));
				ddi.setDbtr_Nm(tx.name);
				ddi.setDbtr_PstlAdr_AdrLine2(tx.city);
				ddi.setDbtrAcct_Id_IBAN(dutchIban(tx.payerAccount));
				ddi.setDbtrAgt_FinInstnId_BIC(dutchBic(ddi.getDbtrAcct_Id_IBAN()));
				ddi.setRmtInf_Strd_CdtrRefInf_Ref(tx.reference);
				ddi.setRmtInf_Ustrd(join(join(batch.fixedDescription), join(tx.description)));
				ddi.initDefaults();
				result.addDirectDebitInitiation(ddi);
			}
		}
	}

	@Override
	public Collection<DirectDebitInitiation> getBeans() {
		return result.getEntries();
	}

	@Override
	public DirectDebitBatch getBatch() {
		return result;
	}
}

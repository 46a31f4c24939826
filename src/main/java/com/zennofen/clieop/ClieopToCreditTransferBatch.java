/*
 * Runs the CLIEOP03 parser through the inherited read(false) and flattens the transactions of
 * every payment batch into one credit transfer batch. The batch header is taken from the first
 * payment batch. Each transfer takes its currency, date, principal and fixed descriptions from its
 * own batch, and its accounts, name, place, reference and descriptions from its transaction.
 * getBeans and getBatch return the result of the last parse.
 */
package com.zennofen.clieop;

import static com.zennofen.importer.FixedWidthParser.dutchBic;
import static com.zennofen.importer.FixedWidthParser.dutchIban;
import static com.zennofen.importer.FixedWidthParser.join;

import com.zennofen.domain.Currency;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.importer.BatchImporter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Turns the payment batches (transaction group 00) of a CLIEOP03 file into one credit transfer batch;
 * Dutch account numbers become IBANs where {@link com.zennofen.service.IbanBicConverter} can make them.
 */
public class ClieopToCreditTransferBatch extends ClieopParserEventHandlerAdapter
		implements BatchImporter<CreditTransferBatch, CreditTransferInitiation> {

	private CreditTransferBatch result;

	@Override
	public void parse() throws IOException {
		// Needs setParser to have been called. It throws when the file has no payment batch, so
		// batches.get(0) below has an element.
		final List<ClieopParser.Batch> batches = read(false);
		result = new CreditTransferBatch();
		// Name, account, currency and description of later batches do not reach the result's
		// header; those batches add only their transactions.
		final ClieopParser.Batch first = batches.get(0);
		result.setNm(first.principal);
		result.setAcct_Id_IBAN(dutchIban(first.account));
		result.setAgt_FinInstnId_BIC(dutchBic(result.getAcct_Id_IBAN()));
		// A currency code that is not a Currency constant makes valueOf throw
		// IllegalArgumentException.
		result.setAcct_Ccy(Currency.valueOf(first.currency));
		result.setDescription(join(first.fixedDescription));
		for (final ClieopParser.Batch batch : batches) {
			for (final ClieopParser.Transaction tx : batch.transactions) {
				final CreditTransferInitiation cti = new CreditTransferInitiation();
				cti.setInstdAmt(tx.amount);
				cti.setInstdAmt_Ccy(Currency.valueOf(batch.currency));
				// A null date means processing at once.
				cti.setReqdExctnDt(batch.date);
				cti.setDbtr_Nm(batch.principal);
				cti.setDbtrAcct_Id_IBAN(dutchIban(tx.payerAccount));
				cti.setDbtrAgt_FinInstnId_BIC(dutchBic(cti.getDbtrAcct_Id_IBAN()));
				cti.setCdtr_Nm(tx.name);
				// The payee's place goes to the second address line.
				cti.setCdtr_PstlAdr_AdrLine2(tx.city);
				cti.setCdtrAcct_Id_IBAN(dutchIban(tx.payeeAccount));
				cti.setCdtrAgt_FinInstnId_BIC(dutchBic(cti.getCdtrAcct_Id_IBAN()));
				cti.setRmtInf_Strd_CdtrRefInf_Ref(tx.reference);
				// The batch's fixed descriptions come first, then the transaction's own.
				cti.setRmtInf_Ustrd(join(join(batch.fixedDescription), join(tx.description)));
				cti.initDefaults();
				result.addCreditTransferInitiation(cti);
			}
		}
	}

	@Override
	public Collection<CreditTransferInitiation> getBeans() {
		return result.getEntries();
	}

	@Override
	public CreditTransferBatch getBatch() {
		return result;
	}
}

package com.zennofen.dta;

import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.importer.BatchImporter;

import java.io.IOException;
import java.util.Collection;

/**
 * Turns a DTAUS file of direct debits (LK, LB) into a direct debit batch. German account numbers are no
 * IBANs: the account number is kept in the IBAN field and the bank code (BLZ) in the BIC field.
 */
public class DTAToDirectDebitBatch extends DTAParserEventHandlerAdapter
		implements BatchImporter<DirectDebitBatch, DirectDebitInitiation> {

	private DirectDebitBatch result;

	@Override
	public void parse() throws IOException {
		final DTAParser.Header header = read(true);
		result = new DirectDebitBatch();
		result.setNm(header.name);
		result.setAcct_Id_IBAN(header.account);
		result.setAgt_FinInstnId_BIC(header.bankCode);
		result.setDescription(header.reference);
		for (final DTAParser.Transaction tx : getTransactions()) {
			final DirectDebitInitiation ddi = new DirectDebitInitiation();
			ddi.setInstdAmt(tx.amount);
			ddi.setInstdAmt_Ccy(Currency.EUR);
			ddi.setReqdColltnDt(null == header.executionDate ? header.date : header.executionDate);
			ddi.setCdtr_Nm(tx.senderName);
			ddi.setCdtrAcct_Id_IBAN(tx.senderAccount);
			ddi.setCdtrAgt_FinInstnId_BIC(tx.senderBankCode);
			ddi.setDbtr_Nm(tx.name);
			ddi.setDbtrAcct_Id_IBAN(tx.account);
			ddi.setDbtrAgt_FinInstnId_BIC(tx.bankCode);
			ddi.setRmtInf_Ustrd(tx.purpose);
			ddi.initDefaults();
			result.addDirectDebitInitiation(ddi);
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

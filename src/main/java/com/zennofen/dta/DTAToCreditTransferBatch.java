package com.zennofen.dta;

import com.zennofen.domain.Currency;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.importer.BatchImporter;

import java.io.IOException;
import java.util.Collection;

/**
 * Turns a DTAUS file of credit transfers (GK, GB) into a credit transfer batch. German account numbers
 * are no IBANs: the payee's account number is kept as its other account identification, the sender's in
 * the IBAN field, and the bank codes (BLZ) in the BIC fields.
 */
public class DTAToCreditTransferBatch extends DTAParserEventHandlerAdapter
		implements BatchImporter<CreditTransferBatch, CreditTransferInitiation> {

	private CreditTransferBatch result;

	@Override
	public void parse() throws IOException {
		final DTAParser.Header header = read(false);
		result = new CreditTransferBatch();
		result.setNm(header.name);
		result.setAcct_Id_IBAN(header.account);
		result.setAgt_FinInstnId_BIC(header.bankCode);
		result.setAcct_Ccy(Currency.EUR);
		result.setDescription(header.reference);
		for (final DTAParser.Transaction tx : getTransactions()) {
			final CreditTransferInitiation cti = new CreditTransferInitiation();
			cti.setInstdAmt(tx.amount);
			cti.setInstdAmt_Ccy(Currency.EUR);
			cti.setReqdExctnDt(null == header.executionDate ? header.date : header.executionDate);
			cti.setDbtr_Nm(tx.senderName);
			cti.setDbtrAcct_Id_IBAN(tx.senderAccount);
			cti.setDbtrAgt_FinInstnId_BIC(tx.senderBankCode);
			cti.setCdtr_Nm(tx.name);
			cti.setCdtrAcct_Id_Othr_Id(tx.account);
			cti.setCdtrAgt_FinInstnId_BIC(tx.bankCode);
			cti.setRmtInf_Ustrd(tx.purpose);
			cti.initDefaults();
			result.addCreditTransferInitiation(cti);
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

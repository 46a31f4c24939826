/*
 * Maps a pain.001 message onto a credit transfer batch. PainReader.parse calls newBatch once, with
 * the first payment information, to fill the own account. It then calls add for each CdtTrfTxInf
 * element and uses account to reject a transaction with no creditor account. The debtor fields are
 * copied into every transaction, because a later payment information can name a different debtor
 * than the one the batch took from the first.
 */
package com.zennofen.sepa;

import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads a SEPA credit transfer initiation (pain.001) into a credit transfer batch: the debtor of the first
 * payment information is the batch's own bank account; each transaction keeps the debtor, execution date
 * and payment type of its payment information.
 *
 * @param <D> the JAXB document of the version
 */
public abstract class SepaCtiReader<D> extends PainReader<D, CreditTransferBatch, CreditTransferInitiation> {

	protected SepaCtiReader(final Class<D> documentClass) {
		// These are the message and transaction element names of pain.001; parse looks up the
		// message and each payment information's transactions by them.
		super(documentClass, "CstmrCdtTrfInitn", "CdtTrfTxInf");
	}

	@Override
	protected CreditTransferBatch newBatch(final Object message, final Object pmtInf) {
		final CreditTransferBatch batch = new CreditTransferBatch();
		batch.setNm(str(pmtInf, "Dbtr.Nm"));
		batch.setAcct_Id_IBAN(str(pmtInf, "DbtrAcct.Id.IBAN"));
		batch.setAcct_Ccy(EnumUtils.getEnum(Currency.class, str(pmtInf, "DbtrAcct.Ccy")));
		batch.setAgt_FinInstnId_BIC(bic(pmtInf, "DbtrAgt"));
		address(pmtInf, "Dbtr", batch::setPstlAdr_Ctry, batch::setPstlAdr_AdrLine1, batch::setPstlAdr_AdrLine2);
		return batch;
	}

	@Override
	protected CreditTransferInitiation add(final CreditTransferBatch batch, final Object pmtInf, final Object tx) {
		final CreditTransferInitiation cti = new CreditTransferInitiation();
		// The entry joins the batch here; parse then sets the fields common to both kinds (amount,
		// currency, identifications, remittance) on the returned object.
		batch.addCreditTransferInitiation(cti);
		cti.setReqdExctnDt(date(pmtInf, "ReqdExctnDt"));
		// The transaction's own value wins, with the payment information's as fallback: a ChrgBr
		// on the transaction overrides one given for its group.
		cti.setInstrPrty(either(tx, pmtInf, "PmtTpInf.InstrPrty"));
		cti.setSvcLvl_Cd(either(tx, pmtInf, "PmtTpInf.SvcLvl.Cd"));
		cti.setChrgBr(either(tx, pmtInf, "ChrgBr"));
		cti.setDbtr_Nm(str(pmtInf, "Dbtr.Nm"));
		cti.setDbtrAcct_Id_IBAN(str(pmtInf, "DbtrAcct.Id.IBAN"));
		cti.setDbtrAgt_FinInstnId_BIC(bic(pmtInf, "DbtrAgt"));
		cti.setCdtr_Nm(str(tx, "Cdtr.Nm"));
		address(tx, "Cdtr", cti::setCdtr_PstlAdr_Ctry, cti::setCdtr_PstlAdr_AdrLine1, cti::setCdtr_PstlAdr_AdrLine2);
		cti.setCdtrAcct_Id_IBAN(str(tx, "CdtrAcct.Id.IBAN"));
		// Kept for creditor accounts without an IBAN, so that account still finds one.
		cti.setCdtrAcct_Id_Othr_Id(str(tx, "CdtrAcct.Id.Othr.Id"));
		cti.setCdtrAgt_FinInstnId_BIC(bic(tx, "CdtrAgt"));
		cti.setCdtrAgt_FinInstnId_Nm(str(tx, "CdtrAgt.FinInstnId.Nm"));
		address(tx, "CdtrAgt.FinInstnId", cti::setCdtrAgt_FinInstnId_PstlAdr_Ctry, cti::setCdtrAgt_FinInstnId_PstlAdr_AdrLine1,
				cti::setCdtrAgt_FinInstnId_PstlAdr_AdrLine2);
		return cti;
	}

	@Override
	protected String account(final CreditTransferInitiation cti) {
		// Falls back to the other identification only where the IBAN is null or empty; parse
		// rejects the file where this yields null.
		return StringUtils.defaultIfEmpty(cti.getCdtrAcct_Id_IBAN(), cti.getCdtrAcct_Id_Othr_Id());
	}
}

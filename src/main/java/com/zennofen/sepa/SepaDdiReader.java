/*
 * Maps a pain.008 message onto a direct debit batch through the newBatch, add and account hooks
 * that PainReader.parse calls. The batch takes the creditor and scheme id of the first payment
 * information. Each transaction copies its own group's creditor and reads the mandate block,
 * including the amendment details.
 */
package com.zennofen.sepa;

import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

/**
 * Reads a SEPA direct debit initiation (pain.008) into a direct debit batch: the creditor of the first
 * payment information is the batch's own bank account; each transaction keeps the creditor, collection
 * date, sequence type and mandate of its payment information.
 *
 * @param <D> the JAXB document of the version
 */
public abstract class SepaDdiReader<D> extends PainReader<D, DirectDebitBatch, DirectDebitInitiation> {

	/**
	 * The path of the creditor scheme id below a party. It is also reused with the DrctDbtTx. and
	 * Orgnl prefixes for the transaction-level and original scheme ids.
	 */
	private static final String CDTR_SCHME_ID = "CdtrSchmeId.Id.PrvtId.Othr.Id";

	protected SepaDdiReader(final Class<D> documentClass) {
		super(documentClass, "CstmrDrctDbtInitn", "DrctDbtTxInf");
	}

	@Override
	protected DirectDebitBatch newBatch(final Object message, final Object pmtInf) {
		final DirectDebitBatch batch = new DirectDebitBatch();
		batch.setNm(str(pmtInf, "Cdtr.Nm"));
		batch.setAcct_Id_IBAN(str(pmtInf, "CdtrAcct.Id.IBAN"));
		batch.setAgt_FinInstnId_BIC(bic(pmtInf, "CdtrAgt"));
		address(pmtInf, "Cdtr", batch::setPstlAdr_Ctry, batch::setPstlAdr_AdrLine1, batch::setPstlAdr_AdrLine2);
		batch.setCdtrSchmeId_Id(str(pmtInf, CDTR_SCHME_ID));
		return batch;
	}

	@Override
	protected DirectDebitInitiation add(final DirectDebitBatch batch, final Object pmtInf, final Object tx) {
		final DirectDebitInitiation ddi = new DirectDebitInitiation();
		batch.addDirectDebitInitiation(ddi);
		ddi.setReqdColltnDt(date(pmtInf, "ReqdColltnDt"));
		final String seqTp = either(tx, pmtInf, "PmtTpInf.SeqTp");
		// An absent sequence type stays null instead of being passed to fromValue.
		ddi.setSeqTp(null == seqTp ? null : SequenceType1Code.fromValue(seqTp));
		ddi.setLclInstrm_Cd(either(tx, pmtInf, "PmtTpInf.LclInstrm.Cd"));
		ddi.setCdtr_Nm(str(pmtInf, "Cdtr.Nm"));
		ddi.setCdtrAcct_Id_IBAN(str(pmtInf, "CdtrAcct.Id.IBAN"));
		ddi.setCdtrAgt_FinInstnId_BIC(bic(pmtInf, "CdtrAgt"));
		// Two alternatives: the scheme id under the transaction's DrctDbtTx first, then one
		// directly at the node; either then falls back to the payment information.
		ddi.setCdtrSchmeId_Id(either(tx, pmtInf, "DrctDbtTx." + CDTR_SCHME_ID + "|" + CDTR_SCHME_ID));
		final Object mandate = get(tx, "DrctDbtTx.MndtRltdInf");
		ddi.setMndtId(str(mandate, "MndtId"));
		ddi.setDtOfSgntr(date(mandate, "DtOfSgntr"));
		// An absent indicator counts as no amendment.
		ddi.setAmdmntInd(Boolean.TRUE.equals(get(mandate, "AmdmntInd")));
		final Object amendment = get(mandate, "AmdmntInfDtls");
		ddi.setOrgnlMndtId(str(amendment, "OrgnlMndtId"));
		ddi.setOrgnlCdtrSchmeId_Nm(str(amendment, "OrgnlCdtrSchmeId.Nm"));
		ddi.setOrgnlCdtrSchmeId_Id(str(amendment, "Orgnl" + CDTR_SCHME_ID));
		ddi.setOrgnlDbtrAcct_Id_IBAN(str(amendment, "OrgnlDbtrAcct.Id.IBAN"));
		// The exporter writes SMNDA into OrgnlDbtrAcct.Id.Othr.Id; both that place and the agent's
		// Othr.Id are accepted here.
		ddi.setOrgnlDbtrAgt_SMNDA("SMNDA".equals(str(amendment, "OrgnlDbtrAgt.FinInstnId.Othr.Id|OrgnlDbtrAcct.Id.Othr.Id")));
		ddi.setDbtr_Nm(str(tx, "Dbtr.Nm"));
		address(tx, "Dbtr", ddi::setDbtr_PstlAdr_Ctry, ddi::setDbtr_PstlAdr_AdrLine1, ddi::setDbtr_PstlAdr_AdrLine2);
		ddi.setDbtrAcct_Id_IBAN(str(tx, "DbtrAcct.Id.IBAN"));
		ddi.setDbtrAgt_FinInstnId_BIC(bic(tx, "DbtrAgt"));
		return ddi;
	}

	@Override
	protected String account(final DirectDebitInitiation ddi) {
		// Only the debtor IBAN counts; unlike credit transfers, there is no fallback to another
		// identification.
		return ddi.getDbtrAcct_Id_IBAN();
	}
}

package com.zennofen.domain;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * The summary of one payment information group (PmtInf) of an exported SEPA file, shown where a file
 * holds more than one group.
 */
public class PaymentGroupInformationModelTemplate extends AbstractModelObject {

	private String pmtInfId;

	private LocalDate executionDate;

	private String seqTp;

	private String lclInstrm;

	private int nbOfTxs;

	private BigDecimal ctrlSum;

	private String ccy;

	/** The payment information identification (PmtInf/PmtInfId) */
	public String getPmtInfId() {
		return pmtInfId;
	}

	public void setPmtInfId(final String pmtInfId) {
		firePropertyChange("pmtInfId", this.pmtInfId, this.pmtInfId = pmtInfId);
	}

	/** The collection date (ReqdColltnDt) or execution date (ReqdExctnDt) of the group */
	public LocalDate getExecutionDate() {
		return executionDate;
	}

	public void setExecutionDate(final LocalDate executionDate) {
		firePropertyChange("executionDate", this.executionDate, this.executionDate = executionDate);
	}

	/** The sequence type of a direct debit group (FRST, RCUR, OOFF, FNAL); null for credit transfers */
	public String getSeqTp() {
		return seqTp;
	}

	public void setSeqTp(final String seqTp) {
		firePropertyChange("seqTp", this.seqTp, this.seqTp = seqTp);
	}

	/** The local instrument of a direct debit group (CORE, COR1, B2B); null for credit transfers */
	public String getLclInstrm() {
		return lclInstrm;
	}

	public void setLclInstrm(final String lclInstrm) {
		firePropertyChange("lclInstrm", this.lclInstrm, this.lclInstrm = lclInstrm);
	}

	/** The number of transactions in the group (NbOfTxs) */
	public int getNbOfTxs() {
		return nbOfTxs;
	}

	public void setNbOfTxs(final int nbOfTxs) {
		firePropertyChange("nbOfTxs", this.nbOfTxs, this.nbOfTxs = nbOfTxs);
	}

	/** The sum of the amounts of the group (CtrlSum) */
	public BigDecimal getCtrlSum() {
		return ctrlSum;
	}

	public void setCtrlSum(final BigDecimal ctrlSum) {
		firePropertyChange("ctrlSum", this.ctrlSum, this.ctrlSum = ctrlSum);
	}

	/** The currency of the amounts of the group */
	public String getCcy() {
		return ccy;
	}

	public void setCcy(final String ccy) {
		firePropertyChange("ccy", this.ccy, this.ccy = ccy);
	}
}

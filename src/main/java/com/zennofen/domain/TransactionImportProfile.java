/*
 * Abstract entity holding the import profile settings shared by direct debits and credit
 * transfers: end-to-end id, instructed amount and currency, ultimate debtor and creditor names,
 * purpose and category purpose codes, and unstructured and structured remittance information.
 * Being abstract, it is stored only as part of a concrete subclass entity, whose fields add to
 * these. Every setter fires a property change with the old and new value.
 */
package com.zennofen.domain;

import jakarta.persistence.Entity;

/**
 * The columns of the properties common to direct debits and credit transfers.
 */
@Entity
public abstract class TransactionImportProfile extends ImportProfile {

	private String endToEndId;
	/**
	 * Held as a String like every other setting here, though transactions themselves carry the
	 * amount as a BigDecimal.
	 */
	private String instdAmt;
	/**
	 * Also a String, while transactions keep the currency as a Currency enum.
	 */
	private String instdAmt_Ccy;
	private String ultmtDbtr_Nm;
	private String ultmtCdtr_Nm;
	private String purp_Cd;
	private String ctgyPurp_Cd;
	private String rmtInf_Ustrd;
	private String rmtInf_Strd_CdtrRefInf_Ref;

	public String getEndToEndId() {
		return endToEndId;
	}

	public void setEndToEndId(final String endToEndId) {
		firePropertyChange("endToEndId", this.endToEndId, this.endToEndId = endToEndId);
	}

	public String getInstdAmt() {
		return instdAmt;
	}

	public void setInstdAmt(final String instdAmt) {
		firePropertyChange("instdAmt", this.instdAmt, this.instdAmt = instdAmt);
	}

	public String getInstdAmt_Ccy() {
		return instdAmt_Ccy;
	}

	public void setInstdAmt_Ccy(final String instdAmt_Ccy) {
		firePropertyChange("instdAmt_Ccy", this.instdAmt_Ccy, this.instdAmt_Ccy = instdAmt_Ccy);
	}

	public String getUltmtDbtr_Nm() {
		return ultmtDbtr_Nm;
	}

	public void setUltmtDbtr_Nm(final String ultmtDbtr_Nm) {
		firePropertyChange("ultmtDbtr_Nm", this.ultmtDbtr_Nm, this.ultmtDbtr_Nm = ultmtDbtr_Nm);
	}

	public String getUltmtCdtr_Nm() {
		return ultmtCdtr_Nm;
	}

	public void setUltmtCdtr_Nm(final String ultmtCdtr_Nm) {
		firePropertyChange("ultmtCdtr_Nm", this.ultmtCdtr_Nm, this.ultmtCdtr_Nm = ultmtCdtr_Nm);
	}

	public String getPurp_Cd() {
		return purp_Cd;
	}

	public void setPurp_Cd(final String purp_Cd) {
		firePropertyChange("purp_Cd", this.purp_Cd, this.purp_Cd = purp_Cd);
	}

	public String getCtgyPurp_Cd() {
		return ctgyPurp_Cd;
	}

	public void setCtgyPurp_Cd(final String ctgyPurp_Cd) {
		firePropertyChange("ctgyPurp_Cd", this.ctgyPurp_Cd, this.ctgyPurp_Cd = ctgyPurp_Cd);
	}

	public String getRmtInf_Ustrd() {
		return rmtInf_Ustrd;
	}

	public void setRmtInf_Ustrd(final String rmtInf_Ustrd) {
		firePropertyChange("rmtInf_Ustrd", this.rmtInf_Ustrd, this.rmtInf_Ustrd = rmtInf_Ustrd);
	}

	public String getRmtInf_Strd_CdtrRefInf_Ref() {
		return rmtInf_Strd_CdtrRefInf_Ref;
	}

	public void setRmtInf_Strd_CdtrRefInf_Ref(final String rmtInf_Strd_CdtrRefInf_Ref) {
		// The old value is taken before the assignment runs, since Java evaluates arguments from
		// left to right.
		firePropertyChange("rmtInf_Strd_CdtrRefInf_Ref", this.rmtInf_Strd_CdtrRefInf_Ref,
				this.rmtInf_Strd_CdtrRefInf_Ref = rmtInf_Strd_CdtrRefInf_Ref);
	}
}

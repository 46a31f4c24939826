package com.zennofen.domain;

import jakarta.persistence.Column;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.UUID;

/**
 * The stored part common to direct debits and credit transfers: the payment identification, the
 * instructed amount, the ultimate parties, purpose and remittance information, and the reconciliation
 * status. Each kind has its own table.
 */
@MappedSuperclass
public abstract class AbstractBatchElement extends AbstractModelObject {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(length = 35)
	private String pmtInfId;

	@Column(length = 35, unique = true)
	private String endToEndId;

	@Column(precision = 18, scale = 5)
	private BigDecimal instdAmt;

	@Enumerated(EnumType.STRING)
	@Column(length = 3)
	private Currency instdAmt_Ccy;

	@Column(length = 70)
	private String ultmtDbtr_Nm;

	@Column(length = 70)
	private String ultmtCdtr_Nm;

	@Column(length = 4)
	private String purp_Cd;

	@Column(length = 4)
	private String ctgyPurp_Cd;

	@Column(length = 140)
	private String rmtInf_Ustrd;

	@Column(length = 35)
	private String rmtInf_Strd_CdtrRefInf_Ref;

	@Enumerated(EnumType.STRING)
	@Column(length = 16)
	private ReconciliationStatus reconciliationStatus = ReconciliationStatus.NONE;

	public long getId() {
		return id;
	}

	/** The payment information identification (PmtInf/PmtInfId) of the group that the transaction was exported in */
	public String getPmtInfId() {
		return pmtInfId;
	}

	public void setPmtInfId(final String pmtInfId) {
		firePropertyChange("pmtInfId", this.pmtInfId, this.pmtInfId = pmtInfId);
	}

	/** The end to end identification (PmtId/EndToEndId) */
	public String getEndToEndId() {
		return endToEndId;
	}

	public void setEndToEndId(final String endToEndId) {
		firePropertyChange("endToEndId", this.endToEndId, this.endToEndId = endToEndId);
	}

	/** Gives the transaction a new unique end to end identification unless it has one */
	public void createEndToEndId() {
		if (null == endToEndId || endToEndId.isBlank()) {
			setEndToEndId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
		}
	}

	/** The instructed amount (InstdAmt); may have more decimals than its currency, as imported */
	public BigDecimal getInstdAmt() {
		return instdAmt;
	}

	public void setInstdAmt(final BigDecimal instdAmt) {
		firePropertyChange("instdAmt", this.instdAmt, this.instdAmt = instdAmt);
	}

	/** The instructed amount cut to the decimals of its currency, as it is exported; null without an amount */
	public BigDecimal getInstdAmtRounded() {
		if (null == instdAmt) {
			return null;
		}
		final Currency currency = null == instdAmt_Ccy ? Currency.EUR : instdAmt_Ccy;
		return instdAmt.setScale(currency.getDefaultFractionDigits(), RoundingMode.DOWN);
	}

	/** The currency of the instructed amount (InstdAmt/@Ccy) */
	public Currency getInstdAmt_Ccy() {
		return instdAmt_Ccy;
	}

	public void setInstdAmt_Ccy(final Currency instdAmt_Ccy) {
		firePropertyChange("instdAmt_Ccy", this.instdAmt_Ccy, this.instdAmt_Ccy = instdAmt_Ccy);
	}

	/** The name of the ultimate debtor (UltmtDbtr/Nm) */
	public String getUltmtDbtr_Nm() {
		return ultmtDbtr_Nm;
	}

	public void setUltmtDbtr_Nm(final String ultmtDbtr_Nm) {
		firePropertyChange("ultmtDbtr_Nm", this.ultmtDbtr_Nm, this.ultmtDbtr_Nm = ultmtDbtr_Nm);
	}

	/** The name of the ultimate creditor (UltmtCdtr/Nm) */
	public String getUltmtCdtr_Nm() {
		return ultmtCdtr_Nm;
	}

	public void setUltmtCdtr_Nm(final String ultmtCdtr_Nm) {
		firePropertyChange("ultmtCdtr_Nm", this.ultmtCdtr_Nm, this.ultmtCdtr_Nm = ultmtCdtr_Nm);
	}

	/** The purpose code (Purp/Cd) */
	public String getPurp_Cd() {
		return purp_Cd;
	}

	public void setPurp_Cd(final String purp_Cd) {
		firePropertyChange("purp_Cd", this.purp_Cd, this.purp_Cd = purp_Cd);
	}

	/** The category purpose code (PmtTpInf/CtgyPurp/Cd) */
	public String getCtgyPurp_Cd() {
		return ctgyPurp_Cd;
	}

	public void setCtgyPurp_Cd(final String ctgyPurp_Cd) {
		firePropertyChange("ctgyPurp_Cd", this.ctgyPurp_Cd, this.ctgyPurp_Cd = ctgyPurp_Cd);
	}

	/** The unstructured remittance information (RmtInf/Ustrd) */
	public String getRmtInf_Ustrd() {
		return rmtInf_Ustrd;
	}

	public void setRmtInf_Ustrd(final String rmtInf_Ustrd) {
		firePropertyChange("rmtInf_Ustrd", this.rmtInf_Ustrd, this.rmtInf_Ustrd = rmtInf_Ustrd);
	}

	/** The structured creditor reference (RmtInf/Strd/CdtrRefInf/Ref) */
	public String getRmtInf_Strd_CdtrRefInf_Ref() {
		return rmtInf_Strd_CdtrRefInf_Ref;
	}

	public void setRmtInf_Strd_CdtrRefInf_Ref(final String rmtInf_Strd_CdtrRefInf_Ref) {
		firePropertyChange("rmtInf_Strd_CdtrRefInf_Ref", this.rmtInf_Strd_CdtrRefInf_Ref,
				this.rmtInf_Strd_CdtrRefInf_Ref = rmtInf_Strd_CdtrRefInf_Ref);
	}

	/** What reconciling the exported transaction with the bank statements gave */
	public ReconciliationStatus getReconciliationStatus() {
		return reconciliationStatus;
	}

	public void setReconciliationStatus(final ReconciliationStatus reconciliationStatus) {
		firePropertyChange("reconciliationStatus", this.reconciliationStatus,
				this.reconciliationStatus = reconciliationStatus);
	}

	/** The requested collection or execution date */
	public abstract LocalDate getExecutionDate();

	/** Sets the currency (euro) and the reconciliation status where they are missing */
	public void initDefaults() {
		if (null == instdAmt_Ccy) {
			setInstdAmt_Ccy(Currency.EUR);
		}
		if (null == reconciliationStatus) {
			setReconciliationStatus(ReconciliationStatus.NONE);
		}
	}

	@Override
	public String toString() {
		return String.valueOf(endToEndId);
	}
}

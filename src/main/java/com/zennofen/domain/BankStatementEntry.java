package com.zennofen.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * One booking of a bank statement (camt.053 or MT940) on an own bank account, with the references
 * that reconcile it with the exported transactions.
 */
@Entity
@Table(name = "BANKSTATEMENTENTRY")
public class BankStatementEntry extends AbstractModelObject {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(length = 140)
	private String stmtId;

	@Column(length = 34)
	private String ownIban;

	private LocalDate bookgDt;

	private LocalDate valDt;

	@Column(precision = 18, scale = 5)
	private BigDecimal amt;

	@Column(length = 3)
	private String amt_Ccy;

	@Column(length = 4)
	private String cdtDbtInd;

	private boolean rvslInd;

	@Enumerated(EnumType.STRING)
	@Column(length = 16)
	private BankStatementEntryType type;

	@Column(length = 35)
	private String bkTxCd;

	@Column(length = 35)
	private String acctSvcrRef;

	@Column(length = 35)
	private String msgId;

	@Column(length = 35)
	private String pmtInfId;

	@Column(length = 35)
	private String endToEndId;

	@Column(length = 35)
	private String mndtId;

	@Column(length = 35)
	private String cdtrSchmeId;

	@Column(length = 140)
	private String rltdPty_Nm;

	@Column(length = 34)
	private String rltdPtyAcct_Id_IBAN;

	@Column(length = 11)
	private String rltdAgt_FinInstnId_BIC;

	@Column(length = 500)
	private String rmtInf_Ustrd;

	@Column(length = 500)
	private String addtlNtryInf;

	@Column(length = 35)
	private String rtrInf_Rsn_Cd;

	@Enumerated(EnumType.STRING)
	@Column(length = 16)
	private ReconciliationStatus reconciliationStatus = ReconciliationStatus.NONE;

	public long getId() {
		return id;
	}

	/** The identification of the statement (Stmt/Id) that the entry was read from */
	public String getStmtId() {
		return stmtId;
	}

	public void setStmtId(final String stmtId) {
		firePropertyChange("stmtId", this.stmtId, this.stmtId = stmtId);
	}

	/** The IBAN of the own bank account that the statement is for (Stmt/Acct/Id/IBAN) */
	public String getOwnIban() {
		return ownIban;
	}

	public void setOwnIban(final String ownIban) {
		firePropertyChange("ownIban", this.ownIban, this.ownIban = ownIban);
	}

	/** The booking date */
	public LocalDate getBookgDt() {
		return bookgDt;
	}

	public void setBookgDt(final LocalDate bookgDt) {
		firePropertyChange("bookgDt", this.bookgDt, this.bookgDt = bookgDt);
	}

	/** The value date */
	public LocalDate getValDt() {
		return valDt;
	}

	public void setValDt(final LocalDate valDt) {
		firePropertyChange("valDt", this.valDt, this.valDt = valDt);
	}

	/** The booked amount */
	public BigDecimal getAmt() {
		return amt;
	}

	public void setAmt(final BigDecimal amt) {
		firePropertyChange("amt", this.amt, this.amt = amt);
	}

	/** The currency of the booked amount (ISO 4217) */
	public String getAmt_Ccy() {
		return amt_Ccy;
	}

	public void setAmt_Ccy(final String amt_Ccy) {
		firePropertyChange("amt_Ccy", this.amt_Ccy, this.amt_Ccy = amt_Ccy);
	}

	/** CRDT for a credit to the own account, DBIT for a debit */
	public String getCdtDbtInd() {
		return cdtDbtInd;
	}

	public void setCdtDbtInd(final String cdtDbtInd) {
		firePropertyChange("cdtDbtInd", this.cdtDbtInd, this.cdtDbtInd = cdtDbtInd);
	}

	/** Whether the entry reverses (returns) an earlier booking */
	public boolean isRvslInd() {
		return rvslInd;
	}

	public void setRvslInd(final boolean rvslInd) {
		firePropertyChange("rvslInd", this.rvslInd, this.rvslInd = rvslInd);
	}

	/** The kind of transaction booked */
	public BankStatementEntryType getType() {
		return type;
	}

	public void setType(final BankStatementEntryType type) {
		firePropertyChange("type", this.type, this.type = type);
	}

	/** The bank transaction code (domain, family and sub-family, or the proprietary code) */
	public String getBkTxCd() {
		return bkTxCd;
	}

	public void setBkTxCd(final String bkTxCd) {
		firePropertyChange("bkTxCd", this.bkTxCd, this.bkTxCd = bkTxCd);
	}

	/** The bank's reference of the entry */
	public String getAcctSvcrRef() {
		return acctSvcrRef;
	}

	public void setAcctSvcrRef(final String acctSvcrRef) {
		firePropertyChange("acctSvcrRef", this.acctSvcrRef, this.acctSvcrRef = acctSvcrRef);
	}

	/** The message identification of the exported batch */
	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(final String msgId) {
		firePropertyChange("msgId", this.msgId, this.msgId = msgId);
	}

	/** The payment information identification of the exported payment group */
	public String getPmtInfId() {
		return pmtInfId;
	}

	public void setPmtInfId(final String pmtInfId) {
		firePropertyChange("pmtInfId", this.pmtInfId, this.pmtInfId = pmtInfId);
	}

	/** The end to end identification of the transaction */
	public String getEndToEndId() {
		return endToEndId;
	}

	public void setEndToEndId(final String endToEndId) {
		firePropertyChange("endToEndId", this.endToEndId, this.endToEndId = endToEndId);
	}

	/** The mandate reference of a direct debit */
	public String getMndtId() {
		return mndtId;
	}

	public void setMndtId(final String mndtId) {
		firePropertyChange("mndtId", this.mndtId, this.mndtId = mndtId);
	}

	/** The creditor identifier of a direct debit */
	public String getCdtrSchmeId() {
		return cdtrSchmeId;
	}

	public void setCdtrSchmeId(final String cdtrSchmeId) {
		firePropertyChange("cdtrSchmeId", this.cdtrSchmeId, this.cdtrSchmeId = cdtrSchmeId);
	}

	/** The name of the other party (the debtor of a credit, the creditor of a debit) */
	public String getRltdPty_Nm() {
		return rltdPty_Nm;
	}

	public void setRltdPty_Nm(final String rltdPty_Nm) {
		firePropertyChange("rltdPty_Nm", this.rltdPty_Nm, this.rltdPty_Nm = rltdPty_Nm);
	}

	/** The IBAN of the other party */
	public String getRltdPtyAcct_Id_IBAN() {
		return rltdPtyAcct_Id_IBAN;
	}

	public void setRltdPtyAcct_Id_IBAN(final String rltdPtyAcct_Id_IBAN) {
		firePropertyChange("rltdPtyAcct_Id_IBAN",
				this.rltdPtyAcct_Id_IBAN, this.rltdPtyAcct_Id_IBAN = rltdPtyAcct_Id_IBAN);
	}

	/** The BIC of the other party's bank */
	public String getRltdAgt_FinInstnId_BIC() {
		return rltdAgt_FinInstnId_BIC;
	}

	public void setRltdAgt_FinInstnId_BIC(final String rltdAgt_FinInstnId_BIC) {
		firePropertyChange("rltdAgt_FinInstnId_BIC",
				this.rltdAgt_FinInstnId_BIC, this.rltdAgt_FinInstnId_BIC = rltdAgt_FinInstnId_BIC);
	}

	/** The unstructured remittance information */
	public String getRmtInf_Ustrd() {
		return rmtInf_Ustrd;
	}

	public void setRmtInf_Ustrd(final String rmtInf_Ustrd) {
		firePropertyChange("rmtInf_Ustrd", this.rmtInf_Ustrd, this.rmtInf_Ustrd = rmtInf_Ustrd);
	}

	/** The additional entry information */
	public String getAddtlNtryInf() {
		return addtlNtryInf;
	}

	public void setAddtlNtryInf(final String addtlNtryInf) {
		firePropertyChange("addtlNtryInf", this.addtlNtryInf, this.addtlNtryInf = addtlNtryInf);
	}

	/** The reason code of a return */
	public String getRtrInf_Rsn_Cd() {
		return rtrInf_Rsn_Cd;
	}

	public void setRtrInf_Rsn_Cd(final String rtrInf_Rsn_Cd) {
		firePropertyChange("rtrInf_Rsn_Cd", this.rtrInf_Rsn_Cd, this.rtrInf_Rsn_Cd = rtrInf_Rsn_Cd);
	}

	/** What reconciling the entry with the exported transactions gave */
	public ReconciliationStatus getReconciliationStatus() {
		return reconciliationStatus;
	}

	public void setReconciliationStatus(final ReconciliationStatus reconciliationStatus) {
		firePropertyChange("reconciliationStatus",
				this.reconciliationStatus, this.reconciliationStatus = reconciliationStatus);
	}

	@Override
	public String toString() {
		return bookgDt + " " + amt + " " + amt_Ccy + " " + endToEndId;
	}
}

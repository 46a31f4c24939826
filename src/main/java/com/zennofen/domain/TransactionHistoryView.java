package com.zennofen.domain;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * One line of the transaction history of a peer bank account: a direct debit or a credit transfer,
 * shown with the data that both kinds have.
 */
public class TransactionHistoryView extends AbstractModelObject {

	private final AbstractBatchElement object;

	private final AbstractBatch batch;

	private final BankStatementEntryType type;

	private final String mndtId;

	public TransactionHistoryView(final DirectDebitInitiation directDebitInitiation) {
		this.object = directDebitInitiation;
		this.batch = directDebitInitiation.getBatch();
		this.type = BankStatementEntryType.SDD;
		this.mndtId = directDebitInitiation.getMndtId();
	}

	public TransactionHistoryView(final CreditTransferInitiation creditTransferInitiation) {
		this.object = creditTransferInitiation;
		this.batch = creditTransferInitiation.getBatch();
		this.type = BankStatementEntryType.SCT;
		this.mndtId = null;
	}

	/** The direct debit or credit transfer shown */
	public AbstractModelObject getObject() {
		return object;
	}

	/** SDD for a direct debit, SCT for a credit transfer */
	public BankStatementEntryType getType() {
		return type;
	}

	/** The requested collection or execution date */
	public LocalDate getExecutionDate() {
		return object.getExecutionDate();
	}

	public BigDecimal getInstdAmt() {
		return object.getInstdAmt();
	}

	public Currency getInstdAmt_Ccy() {
		return object.getInstdAmt_Ccy();
	}

	public String getEndToEndId() {
		return object.getEndToEndId();
	}

	public String getRmtInf_Ustrd() {
		return object.getRmtInf_Ustrd();
	}

	/** The mandate reference of a direct debit; null for a credit transfer */
	public String getMndtId() {
		return mndtId;
	}

	public ReconciliationStatus getReconciliationStatus() {
		return object.getReconciliationStatus();
	}

	/** The message identification of the batch, or null where the transaction has no batch */
	public String getMsgId() {
		return null == batch ? null : batch.getMsgId();
	}

	/** The status of the batch, or null where the transaction has no batch */
	public BatchStatus getStatus() {
		return null == batch ? null : batch.getStatus();
	}
}

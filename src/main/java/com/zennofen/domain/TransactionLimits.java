package com.zennofen.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.math.BigDecimal;

/**
 * The limits that the bank sets on the batches exported from an own bank account, apart for direct
 * debits and credit transfers: the largest amount of a transaction, the largest total amount of a
 * batch and the largest number of transactions in a batch. A missing limit is no limit.
 */
@Embeddable
public class TransactionLimits extends AbstractModelObject {

	@Column(name = "LIMIT_SDD_AMOUNT_TX", precision = 18, scale = 2)
	private BigDecimal sddMaxAmountPerTransaction;

	@Column(name = "LIMIT_SDD_AMOUNT_BATCH", precision = 18, scale = 2)
	private BigDecimal sddMaxAmountPerBatch;

	@Column(name = "LIMIT_SDD_NUMBER_BATCH")
	private Integer sddMaxNumberPerBatch;

	@Column(name = "LIMIT_SCT_AMOUNT_TX", precision = 18, scale = 2)
	private BigDecimal sctMaxAmountPerTransaction;

	@Column(name = "LIMIT_SCT_AMOUNT_BATCH", precision = 18, scale = 2)
	private BigDecimal sctMaxAmountPerBatch;

	@Column(name = "LIMIT_SCT_NUMBER_BATCH")
	private Integer sctMaxNumberPerBatch;

	private static boolean isDirectDebit(final Class<?> batchClass) {
		return DirectDebitBatch.class.isAssignableFrom(batchClass);
	}

	/** @return the largest amount of one transaction in a batch of this class (direct debit or credit transfer) */
	public BigDecimal maxAmountPerTransaction(final Class<?> batchClass) {
		return isDirectDebit(batchClass) ? sddMaxAmountPerTransaction : sctMaxAmountPerTransaction;
	}

	/** @return the largest total amount of a batch of this class */
	public BigDecimal maxAmountPerBatch(final Class<?> batchClass) {
		return isDirectDebit(batchClass) ? sddMaxAmountPerBatch : sctMaxAmountPerBatch;
	}

	/** @return the largest number of transactions in a batch of this class */
	public Integer maxNumberPerBatch(final Class<?> batchClass) {
		return isDirectDebit(batchClass) ? sddMaxNumberPerBatch : sctMaxNumberPerBatch;
	}

	public BigDecimal getSddMaxAmountPerTransaction() {
		return sddMaxAmountPerTransaction;
	}

	public void setSddMaxAmountPerTransaction(final BigDecimal sddMaxAmountPerTransaction) {
		firePropertyChange("sddMaxAmountPerTransaction", this.sddMaxAmountPerTransaction,
				this.sddMaxAmountPerTransaction = sddMaxAmountPerTransaction);
	}

	public BigDecimal getSddMaxAmountPerBatch() {
		return sddMaxAmountPerBatch;
	}

	public void setSddMaxAmountPerBatch(final BigDecimal sddMaxAmountPerBatch) {
		firePropertyChange("sddMaxAmountPerBatch", this.sddMaxAmountPerBatch,
				this.sddMaxAmountPerBatch = sddMaxAmountPerBatch);
	}

	public Integer getSddMaxNumberPerBatch() {
		return sddMaxNumberPerBatch;
	}

	public void setSddMaxNumberPerBatch(final Integer sddMaxNumberPerBatch) {
		firePropertyChange("sddMaxNumberPerBatch", this.sddMaxNumberPerBatch,
				this.sddMaxNumberPerBatch = sddMaxNumberPerBatch);
	}

	public BigDecimal getSctMaxAmountPerTransaction() {
		return sctMaxAmountPerTransaction;
	}

	public void setSctMaxAmountPerTransaction(final BigDecimal sctMaxAmountPerTransaction) {
		firePropertyChange("sctMaxAmountPerTransaction", this.sctMaxAmountPerTransaction,
				this.sctMaxAmountPerTransaction = sctMaxAmountPerTransaction);
	}

	public BigDecimal getSctMaxAmountPerBatch() {
		return sctMaxAmountPerBatch;
	}

	public void setSctMaxAmountPerBatch(final BigDecimal sctMaxAmountPerBatch) {
		firePropertyChange("sctMaxAmountPerBatch", this.sctMaxAmountPerBatch,
				this.sctMaxAmountPerBatch = sctMaxAmountPerBatch);
	}

	public Integer getSctMaxNumberPerBatch() {
		return sctMaxNumberPerBatch;
	}

	public void setSctMaxNumberPerBatch(final Integer sctMaxNumberPerBatch) {
		firePropertyChange("sctMaxNumberPerBatch", this.sctMaxNumberPerBatch,
				this.sctMaxNumberPerBatch = sctMaxNumberPerBatch);
	}
}

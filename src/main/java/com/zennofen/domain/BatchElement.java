package com.zennofen.domain;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * A transaction of a batch: a direct debit or a credit transfer.
 *
 * @param <BatchType> the batch that the transaction belongs to
 */
public interface BatchElement<BatchType> {

	long getId();

	BatchType getBatch();

	/** Sets the batch and adds the transaction to its entries */
	void setBatch(BatchType batch);

	/** The payment information identification (PmtInf/PmtInfId) of the group that the transaction was exported in */
	String getPmtInfId();

	String getEndToEndId();

	void setEndToEndId(String endToEndId);

	/** Gives the transaction a new unique end to end identification unless it has one */
	void createEndToEndId();

	/** Sets the defaults that do not depend on stored settings */
	void initDefaults();

	/** The requested collection or execution date */
	LocalDate getExecutionDate();

	/** The instructed amount */
	BigDecimal getInstdAmt();

	/** The instructed amount rounded down to the digits of its currency, as it is exported */
	BigDecimal getInstdAmtRounded();

	Currency getInstdAmt_Ccy();

	void setInstdAmt_Ccy(Currency currency);

	ReconciliationStatus getReconciliationStatus();

	void setReconciliationStatus(ReconciliationStatus reconciliationStatus);
}

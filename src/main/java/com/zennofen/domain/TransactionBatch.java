package com.zennofen.domain;

import java.beans.PropertyChangeListener;

/**
 * A batch of SEPA transactions from one own bank account, whose account data are copied into the batch.
 *
 * @param <ElementType> the transactions of the batch
 */
public interface TransactionBatch<ElementType> extends Batch<ElementType, ExportedSepaXmlFile> {

	/** The IBAN of the own bank account (CdtrAcct or DbtrAcct) */
	String getAcct_Id_IBAN();

	Visibility getVisibility();

	void setVisibility(Visibility visibility);

	/** Copies the account data of the own bank account into the batch */
	void copyOwnBankAccount(OwnBankAccount ownBankAccount);

	/** Sets the values that a batch must have (status, visibility, creation time) where they are missing */
	void setMissingValues();

	/** Adds a listener for changes of the own bank account data of the batch */
	void addCopyPropertyChangeListener(PropertyChangeListener listener);

	void removeCopyPropertyChangeListener(PropertyChangeListener listener);
}

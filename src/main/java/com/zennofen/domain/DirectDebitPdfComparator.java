package com.zennofen.domain;

import java.util.Comparator;
import java.util.function.Function;

/**
 * The orders in which the PDF export of a direct debit batch lists its transactions (an application
 * setting); {@link #BATCH_ORDER} keeps the order of the batch.
 */
public enum DirectDebitPdfComparator implements Comparator<DirectDebitInitiation> {
	BATCH_ORDER(null),
	DEBTOR_NAME(DirectDebitInitiation::getDbtr_Nm),
	DEBTOR_IBAN(DirectDebitInitiation::getDbtrAcct_Id_IBAN),
	MANDATE_ID(DirectDebitInitiation::getMndtId),
	AMOUNT(DirectDebitInitiation::getInstdAmt),
	COLLECTION_DATE(DirectDebitInitiation::getReqdColltnDt),
	END_TO_END_ID(DirectDebitInitiation::getEndToEndId);

	private final Comparator<DirectDebitInitiation> comparator;

	private <U extends Comparable<? super U>> DirectDebitPdfComparator(final Function<DirectDebitInitiation, U> key) {
		comparator = null == key ? (a, b) -> 0
				: Comparator.comparing(key, Comparator.nullsLast(Comparator.<U>naturalOrder()));
	}

	@Override
	public int compare(final DirectDebitInitiation a, final DirectDebitInitiation b) {
		return comparator.compare(a, b);
	}
}

package com.zennofen.domain;

import java.util.Comparator;
import java.util.function.Function;

/**
 * The orders in which the PDF export of a credit transfer batch lists its transactions (an
 * application setting); {@link #BATCH_ORDER} keeps the order of the batch.
 */
public enum CreditTransferPdfComparator implements Comparator<CreditTransferInitiation> {
	BATCH_ORDER(null),
	CREDITOR_NAME(CreditTransferInitiation::getCdtr_Nm),
	CREDITOR_IBAN(CreditTransferInitiation::getCdtrAcct_Id_IBAN),
	AMOUNT(CreditTransferInitiation::getInstdAmt),
	EXECUTION_DATE(CreditTransferInitiation::getReqdExctnDt),
	END_TO_END_ID(CreditTransferInitiation::getEndToEndId);

	private final Comparator<CreditTransferInitiation> comparator;

	private <U extends Comparable<? super U>> CreditTransferPdfComparator(
			final Function<CreditTransferInitiation, U> key) {
		comparator = null == key ? (a, b) -> 0
				: Comparator.comparing(key, Comparator.nullsLast(Comparator.<U>naturalOrder()));
	}

	@Override
	public int compare(final CreditTransferInitiation a, final CreditTransferInitiation b) {
		return comparator.compare(a, b);
	}
}

package com.zennofen.sepa;

/**
 * Thrown where a batch passes the transaction limits of its own bank account; the results tell which.
 */
public class TransactionLimitExceededException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient SepaExporter.TransactionLimitsResult validationResults;

	public TransactionLimitExceededException(final SepaExporter.TransactionLimitsResult validationResults) {
		super("The batch passes the transaction limits of its own bank account");
		this.validationResults = validationResults;
	}

	public SepaExporter.TransactionLimitsResult getValidationResults() {
		return validationResults;
	}
}

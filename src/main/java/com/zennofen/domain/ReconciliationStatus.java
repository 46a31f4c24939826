package com.zennofen.domain;

/**
 * The outcome of reconciling an exported transaction with the bank statements: not yet reconciled,
 * booked, reversed (returned or refused), reversed and then settled, rescheduled into a new batch, or
 * not matching the statements.
 */
public enum ReconciliationStatus {
	NONE,
	OK,
	REVERSED,
	REVERSED_OK,
	RESCHEDULED,
	ERROR
}

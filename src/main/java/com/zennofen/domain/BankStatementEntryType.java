package com.zennofen.domain;

/**
 * The kind of transaction that a bank statement entry books: a SEPA credit transfer or a SEPA
 * direct debit (each also when it is returned), or another booking.
 */
public enum BankStatementEntryType {
	SCT,
	SDD,
	OTHER
}

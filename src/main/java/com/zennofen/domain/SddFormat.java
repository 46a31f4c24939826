package com.zennofen.domain;

/**
 * The file format in which the direct debit batches of an own bank account are exported: the SEPA
 * pain.008 message of the EPC rulebook, or its Italian CBI variant (which needs the CUC code of the
 * creditor as initiating party).
 */
public enum SddFormat {
	SEPA,
	IT
}

package com.zennofen.domain;

/**
 * The file format in which the credit transfer batches of an own bank account are exported: the SEPA
 * pain.001 message of the EPC rulebook, or its Italian CBI variant (which needs the CUC code of the
 * debtor as initiating party).
 */
public enum SctFormat {
	SEPA,
	IT
}

package com.zennofen.domain;

/**
 * Where a direct debit mandate is in its life: not yet used, its first collection (FRST) exported
 * but not yet confirmed, in use for recurring collections (RCUR), its final collection (FNAL) made,
 * expired (36 months without a collection) or revoked by the debtor.
 */
public enum DirectDebitMandateStatus {
	NEW,
	EXPORTED_FRST,
	ACTIVE,
	FINAL,
	EXPIRED,
	REVOKED
}

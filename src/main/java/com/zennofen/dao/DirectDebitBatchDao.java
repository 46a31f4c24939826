/*
 * Ties BatchDao to direct debit batches, inheriting visibility queries, unique message ids and
 * exported-file replacement.
 */
package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;

/**
 * Data access for direct debit batches.
 */
public class DirectDebitBatchDao extends BatchDao<DirectDebitBatch, DirectDebitInitiation> {

	@Inject
	public DirectDebitBatchDao() {
		super(DirectDebitBatch.class);
	}
}

/*
 * Ties BatchDao to credit transfer batches; all queries, message ids and exported-file handling
 * are inherited.
 */
package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;

/**
 * Data access for credit transfer batches.
 */
public class CreditTransferBatchDao extends BatchDao<CreditTransferBatch, CreditTransferInitiation> {

	@Inject
	public CreditTransferBatchDao() {
		super(CreditTransferBatch.class);
	}
}

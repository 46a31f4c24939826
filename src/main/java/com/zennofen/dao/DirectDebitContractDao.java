package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.DirectDebitContract;
import com.zennofen.domain.DirectDebitContract_;

import java.util.List;

/**
 * Data access for the direct debit contracts.
 */
public class DirectDebitContractDao extends GenericDao<DirectDebitContract> {

	@Inject
	public DirectDebitContractDao() {
		super(DirectDebitContract.class);
	}

	/** @return the contract with this creditor identifier, or null when there is none */
	public DirectDebitContract getByCreditorId(final String creditorId) {
		if (null == creditorId) {
			return null;
		}
		final List<DirectDebitContract> found = findByProperty(DirectDebitContract_.creditorId, creditorId);
		return found.isEmpty() ? null : found.get(0);
	}
}

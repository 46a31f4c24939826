package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.DirectDebitMandate_;

import java.util.List;

/**
 * Data access for the direct debit mandates.
 */
public class DirectDebitMandateDao extends GenericDao<DirectDebitMandate> {

	@Inject
	public DirectDebitMandateDao() {
		super(DirectDebitMandate.class);
	}

	/** @return the mandate with this mandate reference, or null when there is none */
	public DirectDebitMandate getByMandateReference(final String mandateReference) {
		if (null == mandateReference) {
			return null;
		}
		final List<DirectDebitMandate> found = findByProperty(DirectDebitMandate_.mandateReference, mandateReference);
		return found.isEmpty() ? null : found.get(0);
	}
}

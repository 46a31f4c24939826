/*
 * GenericDao for direct debit mandate import profiles, with no queries beyond those it inherits.
 */
package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.DirectDebitMandateImportProfile;

public class DirectDebitMandateImportProfileDao extends GenericDao<DirectDebitMandateImportProfile> {

	@Inject
	public DirectDebitMandateImportProfileDao() {
		super(DirectDebitMandateImportProfile.class);
	}
}

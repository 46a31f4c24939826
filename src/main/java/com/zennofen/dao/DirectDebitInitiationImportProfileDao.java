/*
 * Plain GenericDao for direct debit initiation import profiles, built by Guice through its @Inject
 * constructor.
 */
package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.DirectDebitInitiationImportProfile;

public class DirectDebitInitiationImportProfileDao extends GenericDao<DirectDebitInitiationImportProfile> {

	@Inject
	public DirectDebitInitiationImportProfileDao() {
		super(DirectDebitInitiationImportProfile.class);
	}
}

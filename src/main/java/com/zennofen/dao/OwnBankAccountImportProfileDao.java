/*
 * GenericDao for own bank account import profiles; all its operations are inherited.
 */
package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.OwnBankAccountImportProfile;

public class OwnBankAccountImportProfileDao extends GenericDao<OwnBankAccountImportProfile> {

	@Inject
	public OwnBankAccountImportProfileDao() {
		super(OwnBankAccountImportProfile.class);
	}
}

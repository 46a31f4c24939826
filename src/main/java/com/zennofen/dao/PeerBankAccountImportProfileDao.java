/*
 * Data access for the import profiles of peer bank accounts; it adds nothing to the GenericDao
 * behaviour for that entity class.
 */
package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.PeerBankAccountImportProfile;

public class PeerBankAccountImportProfileDao extends GenericDao<PeerBankAccountImportProfile> {

	@Inject
	public PeerBankAccountImportProfileDao() {
		super(PeerBankAccountImportProfile.class);
	}
}

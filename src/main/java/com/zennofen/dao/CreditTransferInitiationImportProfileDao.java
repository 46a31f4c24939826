/*
 * Plain GenericDao for credit transfer initiation import profiles, built by Guice through its
 * @Inject constructor.
 */
package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.CreditTransferInitiationImportProfile;

public class CreditTransferInitiationImportProfileDao extends GenericDao<CreditTransferInitiationImportProfile> {

	@Inject
	public CreditTransferInitiationImportProfileDao() {
		super(CreditTransferInitiationImportProfile.class);
	}
}

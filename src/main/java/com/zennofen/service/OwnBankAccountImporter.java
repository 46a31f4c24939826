/*
 * Hands the DAO and IBAN/BIC converter to the base importer and supplies the lookup that matches
 * an imported own bank account against the stored ones.
 */
package com.zennofen.service;

import com.google.inject.Inject;
import com.zennofen.dao.OwnBankAccountDao;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.OwnBankAccountImportProfile;

/**
 * Stores imported own bank accounts; a stored own bank account is found by its IBAN.
 */
public class OwnBankAccountImporter extends BankAccountImporter<OwnBankAccount, OwnBankAccountImportProfile> {

	private final OwnBankAccountDao ownBankAccountDao;

	@Inject
	public OwnBankAccountImporter(final OwnBankAccountDao ownBankAccountDao, final IbanBicConverter ibanBicConverter) {
		super(ownBankAccountDao, ibanBicConverter);
		this.ownBankAccountDao = ownBankAccountDao;
	}

	@Override
	protected OwnBankAccount findExisting(final OwnBankAccount account, final boolean allowUniqueIdUpdate,
			final OwnBankAccountImportProfile profile) {
		// The profile and the unique-id flag are ignored, so an own account matches only by IBAN;
		// peer accounts, by contrast, may match by unique id or account number.
		return ownBankAccountDao.getByIban(account.getIban());
	}
}

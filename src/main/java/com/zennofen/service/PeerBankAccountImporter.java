package com.zennofen.service;

import com.google.inject.Inject;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.PeerBankAccountImportProfile;
import com.zennofen.domain.PeerBankAccount_;
import com.zennofen.validation.IbanValidator;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores imported peer bank accounts (the address book). Where the profile maps the unique id and the
 * imported account has one, the stored account is found by it (by IBAN only where the unique id may be
 * updated); otherwise by IBAN. An account without IBAN is imported if it has an account number.
 */
public class PeerBankAccountImporter extends BankAccountImporter<PeerBankAccount, PeerBankAccountImportProfile> {

	private final PeerBankAccountDao peerBankAccountDao;

	@Inject
	public PeerBankAccountImporter(final PeerBankAccountDao peerBankAccountDao, final IbanBicConverter ibanBicConverter) {
		super(peerBankAccountDao, ibanBicConverter);
		this.peerBankAccountDao = peerBankAccountDao;
	}

	@Override
	protected boolean isImportable(final PeerBankAccount account) {
		return null == account.getIban() ? StringUtils.isNotBlank(account.getAccountNumber())
				: IbanValidator.isValid(account.getIban());
	}

	@Override
	protected PeerBankAccount findExisting(final PeerBankAccount account, final boolean allowUniqueIdUpdate,
			final PeerBankAccountImportProfile profile) {
		if (StringUtils.isNotBlank(profile.getUniqueId()) && StringUtils.isNotBlank(account.getUniqueId())) {
			final List<PeerBankAccount> found = peerBankAccountDao.findByProperty(PeerBankAccount_.uniqueId, account.getUniqueId());
			if (!found.isEmpty() || !allowUniqueIdUpdate) {
				return found.isEmpty() ? null : found.get(0);
			}
		}
		if (null == account.getIban()) {
			final List<PeerBankAccount> found = peerBankAccountDao.findByProperty(PeerBankAccount_.accountNumber, account.getAccountNumber());
			return found.isEmpty() ? null : found.get(0);
		}
		return peerBankAccountDao.getByIban(account.getIban());
	}
}

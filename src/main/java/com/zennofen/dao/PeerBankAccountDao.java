package com.zennofen.dao;

import com.google.inject.Inject;
import com.google.inject.persist.Transactional;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.PeerBankAccount_;

import java.util.List;

/**
 * Data access for the address book: the peer bank accounts.
 */
public class PeerBankAccountDao extends GenericDao<PeerBankAccount> {

	@Inject
	public PeerBankAccountDao() {
		super(PeerBankAccount.class);
	}

	/** @return the peer bank account with this IBAN, as given or without spaces in upper case, or null when there is none */
	public PeerBankAccount getByIban(final String iban) {
		final List<PeerBankAccount> found = OwnBankAccountDao.findByIban(this, PeerBankAccount_.iban, iban);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Removes the account with its mandates and group memberships */
	@Transactional
	public void remove(final PeerBankAccount peerBankAccount) {
		removeGeneric(peerBankAccount);
	}
}

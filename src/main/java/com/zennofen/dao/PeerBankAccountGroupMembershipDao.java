package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.PeerBankAccountGroupMembership;
import com.zennofen.domain.PeerBankAccountGroupMembership_;

import java.util.List;

/**
 * Data access for the memberships of peer bank accounts in groups.
 */
public class PeerBankAccountGroupMembershipDao extends GenericDao<PeerBankAccountGroupMembership> {

	@Inject
	public PeerBankAccountGroupMembershipDao() {
		super(PeerBankAccountGroupMembership.class);
	}

	/** @return the memberships of the account in all groups; none for a null account */
	public List<PeerBankAccountGroupMembership> getMemberships(final PeerBankAccount peerBankAccount) {
		if (null == peerBankAccount) {
			return List.of();
		}
		return findByProperty(PeerBankAccountGroupMembership_.peerBankAccount, peerBankAccount);
	}
}

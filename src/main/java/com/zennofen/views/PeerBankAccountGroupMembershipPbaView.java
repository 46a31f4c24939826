package com.zennofen.views;

import com.zennofen.domain.PeerBankAccountGroupMembership;

/**
 * A membership of a peer bank account as the group's list of members shows it.
 */
public class PeerBankAccountGroupMembershipPbaView extends PeerBankAccountGroupMembershipView {

	public PeerBankAccountGroupMembershipPbaView(final PeerBankAccountGroupMembership membership) {
		super(membership);
	}

	public String getName() {
		return membership.getPeerBankAccount().getName();
	}

	public String getIban() {
		return membership.getPeerBankAccount().getIban();
	}
}

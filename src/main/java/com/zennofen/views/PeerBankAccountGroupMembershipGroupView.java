package com.zennofen.views;

import com.zennofen.domain.PeerBankAccountGroup;
import com.zennofen.domain.PeerBankAccountGroupMembership;

/**
 * A membership of a peer bank account as the account's list of groups shows it.
 */
public class PeerBankAccountGroupMembershipGroupView extends PeerBankAccountGroupMembershipView {

	public PeerBankAccountGroupMembershipGroupView(final PeerBankAccountGroupMembership membership) {
		super(membership);
	}

	public PeerBankAccountGroup getGroup() {
		return membership.getPeerBankAccountGroup();
	}
}

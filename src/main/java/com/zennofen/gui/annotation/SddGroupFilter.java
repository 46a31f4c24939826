/*
 * Keeps only the peer bank account groups flagged for direct debits, in list order, as an
 * unmodifiable list.
 */
package com.zennofen.gui.annotation;

import com.zennofen.domain.PeerBankAccountGroup;

import java.util.List;

/**
 * The groups used in direct debits.
 */
public class SddGroupFilter implements Filter<PeerBankAccountGroup> {

	@Override
	public List<PeerBankAccountGroup> getList(final List<PeerBankAccountGroup> list) {
		return list.stream().filter(PeerBankAccountGroup::isUseInDirectDebit).toList();
	}
}

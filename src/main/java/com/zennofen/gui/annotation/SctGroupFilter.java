/*
 * Keeps only the peer bank account groups flagged for credit transfers, in list order, as an
 * unmodifiable list.
 */
package com.zennofen.gui.annotation;

import com.zennofen.domain.PeerBankAccountGroup;

import java.util.List;

/**
 * The groups used in credit transfers.
 */
public class SctGroupFilter implements Filter<PeerBankAccountGroup> {

	@Override
	public List<PeerBankAccountGroup> getList(final List<PeerBankAccountGroup> list) {
		return list.stream().filter(PeerBankAccountGroup::isUseInCreditTransfer).toList();
	}
}

/*
 * Binds an own bank account's non-SEPA credit transfer format; reads and writes go straight to the
 * account, the same field OwnBankAccountAdvancedView edits, so both views always show one value.
 */
package com.zennofen.views;

import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.NonSepaCtFormat;
import com.zennofen.domain.OwnBankAccount;

/**
 * The format of an own bank account's credit transfers outside SEPA.
 */
public class OwnBankAccountNonSepaCtFormatView extends AbstractModelObject {

	private final OwnBankAccount ownBankAccount;

	public OwnBankAccountNonSepaCtFormatView(final OwnBankAccount ownBankAccount) {
		this.ownBankAccount = ownBankAccount;
	}

	public NonSepaCtFormat getNonSepaCtFormat() {
		return ownBankAccount.getNonSepaCtFormat();
	}

	public void setNonSepaCtFormat(final NonSepaCtFormat format) {
		ownBankAccount.setNonSepaCtFormat(format);
	}
}

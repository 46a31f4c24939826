package com.zennofen.views;

import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.OwnBankAccount;

/**
 * The CUC code (the initiating party's id) of an own bank account, which Italian (CBI) files need.
 */
public class OwnBankAccountCUCView extends AbstractModelObject {

	private final OwnBankAccount ownBankAccount;

	public OwnBankAccountCUCView(final OwnBankAccount ownBankAccount) {
		this.ownBankAccount = ownBankAccount;
	}

	public String getInitgPty_Id_OrgId_Othr_Id() {
		return ownBankAccount.getInitgPty_Id_OrgId_Othr_Id();
	}

	public void setInitgPty_Id_OrgId_Othr_Id(final String id) {
		ownBankAccount.setInitgPty_Id_OrgId_Othr_Id(id);
	}
}

/*
 * Adds one observable, persisted string setting, initgPty_Id_OrgId_Othr_Id, to the own bank
 * account import profile.
 */
package com.zennofen.domain;

import jakarta.persistence.Entity;

/**
 * The import and export profile of own bank accounts.
 */
@Entity
public class OwnBankAccountImportProfile extends BankAccountImportProfile {

	private String initgPty_Id_OrgId_Othr_Id;

	public String getInitgPty_Id_OrgId_Othr_Id() {
		return initgPty_Id_OrgId_Othr_Id;
	}

	public void setInitgPty_Id_OrgId_Othr_Id(final String initgPty_Id_OrgId_Othr_Id) {
		// The old value is read before the assignment runs, as Java evaluates arguments from left
		// to right.
		firePropertyChange("initgPty_Id_OrgId_Othr_Id", this.initgPty_Id_OrgId_Othr_Id,
				this.initgPty_Id_OrgId_Othr_Id = initgPty_Id_OrgId_Othr_Id);
	}
}

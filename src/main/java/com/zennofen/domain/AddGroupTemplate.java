package com.zennofen.domain;

import java.time.LocalDate;

/**
 * What the user chooses to add the members of a group of peer bank accounts to a batch: the group
 * and the date of the new transactions. Edited in a dialog, not stored.
 */
public abstract class AddGroupTemplate extends AbstractModelObject {

	private PeerBankAccountGroup group;

	private LocalDate executionDate;

	/** The group whose members get a transaction each */
	public PeerBankAccountGroup getGroup() {
		return group;
	}

	public void setGroup(final PeerBankAccountGroup group) {
		firePropertyChange("group", this.group, this.group = group);
	}

	/** The requested collection or execution date of the new transactions */
	public LocalDate getExecutionDate() {
		return executionDate;
	}

	public void setExecutionDate(final LocalDate executionDate) {
		firePropertyChange("executionDate", this.executionDate, this.executionDate = executionDate);
	}
}

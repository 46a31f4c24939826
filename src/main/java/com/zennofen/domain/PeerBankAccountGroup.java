package com.zennofen.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A named group of peer bank accounts (for instance the members of a club), from which direct debit
 * or credit transfer batches are made, by hand or by scheduled tasks.
 */
@Entity
public class PeerBankAccountGroup extends AbstractModelObject {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(length = 140)
	private String name;

	private boolean useInDirectDebit = true;

	private boolean useInCreditTransfer = true;

	@OneToMany(mappedBy = "peerBankAccountGroup", cascade = { CascadeType.PERSIST, CascadeType.MERGE,
			CascadeType.REMOVE, CascadeType.REFRESH })
	private Set<PeerBankAccountGroupMembership> groupMemberships = new LinkedHashSet<>();

	@OneToMany(mappedBy = "group", cascade = CascadeType.REMOVE)
	private List<ScheduledTask> scheduledTasks = new ArrayList<>();

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		firePropertyChange("name", this.name, this.name = name);
	}

	/** @return whether direct debit batches are made from this group */
	public boolean isUseInDirectDebit() {
		return useInDirectDebit;
	}

	public void setUseInDirectDebit(final boolean useInDirectDebit) {
		firePropertyChange("useInDirectDebit", this.useInDirectDebit, this.useInDirectDebit = useInDirectDebit);
	}

	/** @return whether credit transfer batches are made from this group */
	public boolean isUseInCreditTransfer() {
		return useInCreditTransfer;
	}

	public void setUseInCreditTransfer(final boolean useInCreditTransfer) {
		firePropertyChange("useInCreditTransfer", this.useInCreditTransfer,
				this.useInCreditTransfer = useInCreditTransfer);
	}

	public Set<PeerBankAccountGroupMembership> getGroupMemberships() {
		return groupMemberships;
	}

	/** @return the tasks that make batches from this group; they go with the group */
	public List<ScheduledTask> getScheduledTasks() {
		return scheduledTasks;
	}

	@Override
	public String toString() {
		return String.valueOf(name);
	}
}

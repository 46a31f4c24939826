package com.zennofen.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.time.LocalDate;

/**
 * A planned batch: on its execution date a direct debit or credit transfer batch is to be made from a
 * group of peer bank accounts for an own bank account. Once made, the task refers to its batch and is
 * done.
 */
@Entity
public class ScheduledTask extends AbstractModelObject implements IScheduledTask {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	private LocalDate executionDate;

	@Enumerated(EnumType.STRING)
	@Column(length = 2)
	private ScheduledTaskType scheduledTaskType;

	@Enumerated(EnumType.STRING)
	@Column(length = 16)
	private ScheduledTaskStatus scheduledTaskStatus = ScheduledTaskStatus.PLANNED;

	@ManyToOne
	@JoinColumn(name = "PEERBANKACCOUNTGROUP_ID")
	private PeerBankAccountGroup group;

	@ManyToOne
	@JoinColumn(name = "OWNBANKACCOUNT_ID")
	private OwnBankAccount ownBankAccount;

	@ManyToOne(targetEntity = AbstractBatch.class)
	@JoinColumn(name = "BATCH_ID")
	private Batch<?, ?> batch;

	/** The day the batch is to be made for */
	public LocalDate getExecutionDate() {
		return executionDate;
	}

	public void setExecutionDate(final LocalDate executionDate) {
		firePropertyChange("executionDate", this.executionDate, this.executionDate = executionDate);
	}

	@Override
	public ScheduledTaskType getScheduledTaskType() {
		return scheduledTaskType;
	}

	@Override
	public void setScheduledTaskType(final ScheduledTaskType scheduledTaskType) {
		firePropertyChange("scheduledTaskType", this.scheduledTaskType, this.scheduledTaskType = scheduledTaskType);
	}

	public ScheduledTaskStatus getScheduledTaskStatus() {
		return scheduledTaskStatus;
	}

	public void setScheduledTaskStatus(final ScheduledTaskStatus scheduledTaskStatus) {
		firePropertyChange("scheduledTaskStatus", this.scheduledTaskStatus,
				this.scheduledTaskStatus = scheduledTaskStatus);
	}

	@Override
	public PeerBankAccountGroup getGroup() {
		return group;
	}

	@Override
	public void setGroup(final PeerBankAccountGroup group) {
		firePropertyChange("group", this.group, this.group = group);
	}

	@Override
	public OwnBankAccount getOwnBankAccount() {
		return ownBankAccount;
	}

	@Override
	public void setOwnBankAccount(final OwnBankAccount ownBankAccount) {
		firePropertyChange("ownBankAccount", this.ownBankAccount, this.ownBankAccount = ownBankAccount);
	}

	/** The batch made for the task; null while none is made */
	public Batch<?, ?> getBatch() {
		return batch;
	}

	public void setBatch(final Batch<?, ?> batch) {
		firePropertyChange("batch", this.batch, this.batch = batch);
	}
}

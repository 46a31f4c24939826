package com.zennofen.domain;

import java.time.LocalDate;

/**
 * What the user fills in to plan scheduled tasks: a group, an own bank account, the kind of batch, the
 * first date, the frequency and the number of tasks. Not stored: the scheduled tasks are made from it.
 */
public class ScheduledTaskTemplate extends AbstractModelObject implements IScheduledTask {

	private PeerBankAccountGroup group;

	private OwnBankAccount ownBankAccount;

	private ScheduledTaskType scheduledTaskType = ScheduledTaskType.DD;

	private LocalDate startDate = LocalDate.now();

	private ScheduledTaskFrequency frequency = ScheduledTaskFrequency.MONTHLY;

	private int numberOfRepeats = 1;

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

	@Override
	public ScheduledTaskType getScheduledTaskType() {
		return scheduledTaskType;
	}

	@Override
	public void setScheduledTaskType(final ScheduledTaskType scheduledTaskType) {
		firePropertyChange("scheduledTaskType", this.scheduledTaskType, this.scheduledTaskType = scheduledTaskType);
	}

	/** The execution date of the first task */
	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(final LocalDate startDate) {
		firePropertyChange("startDate", this.startDate, this.startDate = startDate);
	}

	public ScheduledTaskFrequency getFrequency() {
		return frequency;
	}

	public void setFrequency(final ScheduledTaskFrequency frequency) {
		firePropertyChange("frequency", this.frequency, this.frequency = frequency);
	}

	/** How many tasks are planned, the first one included */
	public int getNumberOfRepeats() {
		return numberOfRepeats;
	}

	public void setNumberOfRepeats(final int numberOfRepeats) {
		firePropertyChange("numberOfRepeats", this.numberOfRepeats, this.numberOfRepeats = numberOfRepeats);
	}
}

package com.zennofen.domain;

/**
 * What a scheduled task and the template of new scheduled tasks have in common: the group whose batch
 * is made, the own bank account that it is made for and the kind of batch.
 */
public interface IScheduledTask {

	PeerBankAccountGroup getGroup();

	void setGroup(PeerBankAccountGroup group);

	OwnBankAccount getOwnBankAccount();

	void setOwnBankAccount(OwnBankAccount ownBankAccount);

	ScheduledTaskType getScheduledTaskType();

	void setScheduledTaskType(ScheduledTaskType scheduledTaskType);
}

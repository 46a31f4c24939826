package com.zennofen.domain;

/**
 * The kind of batch that a scheduled task makes: a direct debit batch or a credit transfer batch.
 */
public enum ScheduledTaskType {
	DD,
	CT
}

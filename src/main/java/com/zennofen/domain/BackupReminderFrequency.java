package com.zennofen.domain;

/**
 * How long after the most recent backup the program reminds the user to make a new one.
 */
public enum BackupReminderFrequency {
	NEVER,
	DAILY,
	WEEKLY,
	MONTHLY
}

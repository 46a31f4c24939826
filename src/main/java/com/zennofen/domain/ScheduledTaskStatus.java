package com.zennofen.domain;

/**
 * Whether a scheduled task still waits for its batch (planned) or has been carried out.
 */
public enum ScheduledTaskStatus {
	PLANNED,
	DONE
}

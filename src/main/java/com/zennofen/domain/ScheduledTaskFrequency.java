package com.zennofen.domain;

import java.time.Period;

/**
 * How often a repeated scheduled task comes back.
 */
public enum ScheduledTaskFrequency {
	WEEKLY(Period.ofWeeks(1)),
	MONTHLY(Period.ofMonths(1)),
	QUARTERLY(Period.ofMonths(3)),
	HALF_YEARLY(Period.ofMonths(6)),
	YEARLY(Period.ofYears(1));

	private final Period period;

	private ScheduledTaskFrequency(final Period period) {
		this.period = period;
	}

	/** The time from one task to the next */
	public Period getPeriod() {
		return period;
	}
}

package com.zennofen.domain;

/**
 * How often the program asks the update service for a newer version.
 */
public enum UpdateFrequency {
	NEVER,
	DAILY,
	WEEKLY,
	MONTHLY
}

package com.zennofen.domain;

import java.time.LocalDate;

/**
 * Adds the members of a group to a credit transfer batch: each member with a credit transfer amount
 * gets a credit transfer executed on the chosen date, today unless changed.
 */
public class AddSctGroupTemplate extends AddGroupTemplate {

	public AddSctGroupTemplate() {
		setExecutionDate(LocalDate.now());
	}
}

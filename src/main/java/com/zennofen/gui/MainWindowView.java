package com.zennofen.gui;

/**
 * The views of the main window that the navigation panel switches between.
 */
public enum MainWindowView {
	/**
	 * values() returns the views in this order; reordering changes each view's ordinal().
	 */
	DIRECTDEBIT, CREDITTRANSFER, PEERBANKACCOUNTS, GROUPS, MANDATES, BANKSTATEMENTS, OWNBANKACCOUNTS,
	DIRECTDEBITCONTRACTS, SCHEDULEDTASKS, BACKUPS, SETTINGS, SUPPORT
}

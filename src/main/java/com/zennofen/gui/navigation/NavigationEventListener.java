/*
 * Contract between the shortcut panel and whatever switches the main view, one method per
 * navigation target. For each highlightable link, a true result makes that link the highlighted
 * one, and false leaves the highlight unchanged.
 */
package com.zennofen.gui.navigation;

public interface NavigationEventListener {
	boolean handleDirectDebitSelectedEvent();
	boolean handleCreditTransferSelectedEvent();
	boolean handleSettingsSelectedEvent();
	boolean handleAddressbookSelectedEvent();
	boolean handleBankStatementsSelectedEvent();
	boolean handleMandatesSelectedEvent();
	boolean handleGroupsSelectedEvent();
	boolean handleOwnBankAccountsSelectedEvent();
	boolean handleDirectDebitContractsSelectedEvent();
	boolean handleSupportSelectedEvent();
	boolean handleManualSelectedEvent();
	boolean handleBackupsSelectedEvent();
	boolean handleScheduledTasksSelectedEvent();
	/**
	 * The results of this method and of handleManualSelectedEvent are ignored, because neither
	 * target has a highlightable link.
	 */
	boolean handleExitSelectedEvent();
}

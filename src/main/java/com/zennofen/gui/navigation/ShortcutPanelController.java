/*
 * FXML controller for the shortcut panel. Each click handler asks the NavigationEventListener to
 * switch views, and only on success moves the "active" style class to the clicked link. The
 * controller subscribes to the EventBus in its constructor. From then on it refreshes the
 * upcoming-task counter on ScheduledTasksModifiedEvent and routes MainWindowChangeViewCommand
 * through the same click handlers. A listener must be set before any link is clicked or any
 * command is posted.
 */
package com.zennofen.gui.navigation;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.zennofen.gui.MainWindowChangeViewCommand;
import com.zennofen.gui.events.ScheduledTasksModifiedEvent;
import com.zennofen.service.ScheduledTaskService;

import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import org.eclipse.swt.widgets.Shell;

public final class ShortcutPanelController {
	private final EventBus eventBus;
	/**
	 * Stays null until setNavigationEventListener is called, and every handler dereferences it.
	 */
	private NavigationEventListener listener = null;
	private final ScheduledTaskService scheduledTaskService;
	private Shell shell;
	
	/**
	 * These fields are filled by FXMLLoader from matching fx:id elements before initialize() runs.
	 */
	@javafx.fxml.FXML
	private Pane shortcutPanelContainer;
	@FXML
	private Label lblTasksNumber;
	
	@FXML
	private Pane linkDirectDebit = null;
	@FXML
	private Pane linkCreditTransfer = null;
	@FXML
	private Pane linkScheduledTasks = null;
	@FXML
	private Pane linkAddressBook = null;
	@FXML
	private Pane linkBankStatements = null;
	@FXML
	private Pane linkMandates = null;
	@FXML
	private Pane linkGroups = null;
	@FXML
	private Pane linkOwnBankAccounts = null;
	@FXML
	private Pane linkDirectDebitContracts = null;
	@FXML
	private Pane linkSettings = null;
	@FXML
	private Pane linkBackups = null;
	@FXML
	private Pane linkHelp = null;
	
	@Inject
	protected ShortcutPanelController(EventBus eventBus, ScheduledTaskService scheduledTaskService) {
		this.eventBus = eventBus;
		this.scheduledTaskService = scheduledTaskService;
		// From this point on, every ScheduledTasksModifiedEvent and MainWindowChangeViewCommand
		// posted on this bus reaches this instance.
		this.eventBus.register( this ); 
	}

	public void setNavigationEventListener(NavigationEventListener navigationEventListener){
		listener = navigationEventListener;
	}

	/**
	 * The event argument is never read, which is why handleChangeViewCommand can pass null. The
	 * highlight moves only if the listener accepts the switch, so a refused view change leaves the
	 * previous link active.
	 */
	public void clickedLinkCreditTransfer(Event event) {
		if (listener.handleCreditTransferSelectedEvent()) {
			this.removeActive();
			linkCreditTransfer.getStyleClass().add("active");
		}
	}

	public void clickedLinkDirectDebit(Event event) {
		if( listener.handleDirectDebitSelectedEvent() ){
			this.removeActive();
			linkDirectDebit.getStyleClass().add("active");
		}
	}

	public void clickedLinkGroups(Event event) {
		if( listener.handleGroupsSelectedEvent() ){
			this.removeActive();
			linkGroups.getStyleClass().add("active");
		}
	}

	public void clickedLinkSettings(Event event) {
		if( listener.handleSettingsSelectedEvent() ){
			this.removeActive();
			linkSettings.getStyleClass().add("active");
		}
	}

	/**
	 * Opening the manual does not change the current view, so the highlight stays where it is.
	 */
	public void clickedLinkManual(Event event) {
		listener.handleManualSelectedEvent();
	}

	public void clickedLinkAddressbook(Event event) {
		if( listener.handleAddressbookSelectedEvent() ){
			this.removeActive();
			linkAddressBook.getStyleClass().add("active");
		}
	}

	public void clickedLinkBankStatements(Event event) {
		if( listener.handleBankStatementsSelectedEvent() ){
			this.removeActive();
			linkBankStatements.getStyleClass().add("active");
		}
	}

	public void clickedLinkMandates(Event event) {
		if( listener.handleMandatesSelectedEvent() ){
			this.removeActive();
			linkMandates.getStyleClass().add("active");
		}
	}
	
	public void clickedLinkScheduledTasks(Event event) {
		if(listener.handleScheduledTasksSelectedEvent() ) {
			this.removeActive();
			linkScheduledTasks.getStyleClass().add("active");
		}
	}
	
	public void clickedLinkOwnBankAccounts(Event event) {
		if( listener.handleOwnBankAccountsSelectedEvent() ){
			this.removeActive();
			linkOwnBankAccounts.getStyleClass().add("active");
		}
	}

	public void clickedLinkDirectDebitContracts(Event event) {
		if( listener.handleDirectDebitContractsSelectedEvent() ){
			this.removeActive();
			linkDirectDebitContracts.getStyleClass().add("active");
		}
	}
	
	public void clickedLinkBackups(Event event) {
		if( listener.handleBackupsSelectedEvent() ){
			this.removeActive();
			linkBackups.getStyleClass().add("active");
		}
	}
	
	public void clickedLinkHelp(Event event) {
		if( listener.handleSupportSelectedEvent() ){
			this.removeActive();
			linkHelp.getStyleClass().add("active");
		}
	}
	
	public void clickedLinkExit(Event event) {
		listener.handleExitSelectedEvent();
	}
	
	/**
	 * Only direct children of the container are cleared, so links must sit directly in
	 * shortcutPanelContainer for the single-active rule to hold.
	 */
	private void removeActive() {
		shortcutPanelContainer.getChildren().forEach(c -> c.getStyleClass().remove("active"));
	}
	
	/**
	 * FXMLLoader calls this after field injection, so lblTasksNumber is available here.
	 */
	@FXML
	protected void initialize() {
		updateTasksLabel();
	}
	
	private void updateTasksLabel() {
		// For example, a count of 3 shows "(3)", while a count of 0 shows an empty label.
		Long count = scheduledTaskService.getUpcomingScheduledTaskCount();
		if(count > 0) {
			lblTasksNumber.setText(String.format("(%d)", count));
		} else {
			lblTasksNumber.setText("");
		}
	}

	/**
	 * Accepts the shell only once; a second call throws IllegalStateException.
	 */
	public void setShell(Shell shell) {
		if (null != this.shell)
			throw new IllegalStateException("Shell already set");
		this.shell = shell;
	}
	
	@Subscribe
	public void onScheduledTasksModifiedEvent(ScheduledTasksModifiedEvent event) {
		updateTasksLabel();
	}
	
	/**
	 * Translates a view command into the matching click handler, so programmatic navigation gets
	 * the same listener check and highlight as a click. PEERBANKACCOUNTS maps to the address book
	 * link. Any view without a case here trips the assert when assertions are enabled, and
	 * otherwise throws IllegalArgumentException.
	 */
	@Subscribe
	private void handleChangeViewCommand(MainWindowChangeViewCommand cmd) {
		switch (cmd.view) {
		case BACKUPS:
			clickedLinkBackups(null);
			break;
		case BANKSTATEMENTS:
			clickedLinkBankStatements(null);
			break;
		case CREDITTRANSFER:
			clickedLinkCreditTransfer(null);
			break;
		case DIRECTDEBIT:
			clickedLinkDirectDebit(null);
			break;
		case DIRECTDEBITCONTRACTS:
			clickedLinkDirectDebitContracts(null);
			break;
		case GROUPS:
			clickedLinkGroups(null);
			break;
		case MANDATES:
			clickedLinkMandates(null);
			break;
		case PEERBANKACCOUNTS:
			clickedLinkAddressbook(null);
			break;
		case OWNBANKACCOUNTS:
			clickedLinkOwnBankAccounts(null);
			break;
		case SCHEDULEDTASKS:
			clickedLinkScheduledTasks(null);
			break;
		case SETTINGS:
			clickedLinkSettings(null);
			break;
		case SUPPORT:
			clickedLinkHelp(null);
			break;
		default:
			assert false;
			throw new IllegalArgumentException("MainWindowChangeViewCommand " + cmd.view.name() + " is not supported");
		}
	}
	
	/**
	 * Detaches the pane from the container only; the field still references it.
	 */
	public void removeLinkScheduledTasks() {
		shortcutPanelContainer.getChildren().remove(linkScheduledTasks);
	}
	
	public void removeLinkBankStatements() {
		shortcutPanelContainer.getChildren().remove(linkBankStatements);
	}
	
	public void removeLinkBackups() {
		shortcutPanelContainer.getChildren().remove(linkBackups);
	}
}

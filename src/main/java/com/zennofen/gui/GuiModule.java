/*
 * Guice module that wires the GUI layer. It binds the ZennoFenUi interface to MainWindow and
 * ErrorMessageHandler to ErrorMessageHandlerGui, registers a single EventBus, and generates an
 * implementation for each listed assisted-inject factory interface. Components that need one of
 * these factories get it injected instead of constructing GUI parts by hand.
 */
package com.zennofen.gui;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.zennofen.gui.backup.SnapshotCompositeGuiFactory;
import com.zennofen.gui.bankaccounts.OwnBankAccountsGuiFactory;
import com.zennofen.gui.bankaccounts.PeerBankAccountGroupsCompositeGuiFactory;
import com.zennofen.gui.bankstatement.BankStatementsGuiFactory;
import com.zennofen.gui.batch.CreditTransferBatchesCompositeGuiFactory;
import com.zennofen.gui.batch.DirectDebitBatchesCompositeGuiFactory;
import com.zennofen.gui.help.HelpCompositeGuiFactory;
import com.zennofen.gui.history.TransactionHistoryViewGuiFactory;
import com.zennofen.gui.history.TransactionHistoryViewerDialogGuiFactory;
import com.zennofen.gui.license.SettingsCompositeGuiFactory;
import com.zennofen.gui.license.UpdaterGuiFactory;
import com.zennofen.gui.navigation.ShortcutPanelFactory;
import com.zennofen.gui.scheduledtasks.ScheduledTaskGuiFactory;
import com.zennofen.ui.ErrorMessageHandler;
import com.zennofen.ui.ZennoFenUi;

public class GuiModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(ZennoFenUi.class).to(MainWindow.class);
        bind(ErrorMessageHandler.class).to(ErrorMessageHandlerGui.class);
        // toInstance means every injection point in this injector receives the same bus object, so
        // events posted by one component reach subscribers registered by another.
        bind(EventBus.class).toInstance(new EventBus());
        // Each FactoryModuleBuilder generates a factory whose methods build objects by combining
        // Guice-injected constructor dependencies with the @Assisted arguments passed to the
        // factory call. A new GUI factory interface needs its own install line here, or injecting
        // it will fail.
        install(new FactoryModuleBuilder().build(ShortcutPanelFactory.class));
        install(new FactoryModuleBuilder().build(BankStatementsGuiFactory.class));
        install(new FactoryModuleBuilder().build(DirectDebitMandatesCompositeGuiFactory.class));
        install(new FactoryModuleBuilder().build(PeerBankAccountGroupsCompositeGuiFactory.class));
        install(new FactoryModuleBuilder().build(OwnBankAccountsGuiFactory.class));
        install(new FactoryModuleBuilder().build(DirectDebitContractsCompositeGuiFactory.class));
        install(new FactoryModuleBuilder().build(SnapshotCompositeGuiFactory.class));
        install(new FactoryModuleBuilder().build(DirectDebitBatchesCompositeGuiFactory.class));
        install(new FactoryModuleBuilder().build(CreditTransferBatchesCompositeGuiFactory.class));
        install(new FactoryModuleBuilder().build(SettingsCompositeGuiFactory.class));
        install(new FactoryModuleBuilder().build(UpdaterGuiFactory.class));
        install(new FactoryModuleBuilder().build(ApplicationSettingsAdvancedGuiFactory.class));
        install(new FactoryModuleBuilder().build(ScheduledTaskGuiFactory.class));
        install(new FactoryModuleBuilder().build(HelpCompositeGuiFactory.class));
        install(new FactoryModuleBuilder().build(TransactionHistoryViewGuiFactory.class));
        install(new FactoryModuleBuilder().build(TransactionHistoryViewerDialogGuiFactory.class));
    }
}

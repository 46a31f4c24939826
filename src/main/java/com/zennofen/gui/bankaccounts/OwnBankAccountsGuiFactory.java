package com.zennofen.gui.bankaccounts;

import com.zennofen.domain.OwnBankAccount;
import com.zennofen.listprovider.DomainObjectListProvider;

import org.eclipse.swt.widgets.Composite;

public interface OwnBankAccountsGuiFactory
{
    /**
     * Factory method for creating an OwnBankAccounts object with its dependencies
     * initialized using Guice and AssistedInject.
     * 
     * @param listProvider
     *            a provider for the list to display
     */
    public OwnBankAccounts createOwnBankAccounts(Composite parent, int style, DomainObjectListProvider<OwnBankAccount> listProvider);
}

/*
 * Assisted-injection factory for PeerBankAccountGroupsComposite, taking parent and style from the
 * caller.
 */
package com.zennofen.gui.bankaccounts;

import org.eclipse.swt.widgets.Composite;

public interface PeerBankAccountGroupsCompositeGuiFactory {
	PeerBankAccountGroupsComposite createPeerBankAccountGroupsComposite(Composite parent, int style);
}

/*
 * Shows the direct debit mandates of one peer bank account in a table inside a titled group. The
 * list provider copies the account's mandates each time the table asks for them, so the table
 * reflects the entity's current collection. Double-clicking a row uses the table's default
 * handling.
 */
package com.zennofen.gui.bankaccounts;

import com.zennofen.controller.Controller;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.gui.Messages;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.listprovider.DomainObjectListProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public final class PeerBankAccountMandatesEditor extends Composite {
	private final PeerBankAccount account;
	private final DomainObjectListProvider<DirectDebitMandate> listProvider;

	public PeerBankAccountMandatesEditor(Composite parent, int style, Controller controller, PeerBankAccount account) {
		super(parent, style);
		// The composite sets its own GridData, so its parent must use a GridLayout.
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 10;
		setLayout(layout);
		
		this.account = account;
		listProvider = new DomainObjectListProvider<DirectDebitMandate>() {
			public List<DirectDebitMandate> getList() {
				// The copy keeps the table from holding the entity's own collection.
				return new ArrayList<DirectDebitMandate>(account.getMandates());
			}
		};
		
		Group grp = new Group(this, SWT.NONE);
		grp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grp.setText(Messages.PeerBankAccountEditor_mandates_text);
		grp.setLayout(new GridLayout(1,false));
		
		// The viewer is not kept in a field; after construction it is reached only through the
		// widget tree.
		DomainObjectTableViewer<DirectDebitMandate> mandatesComposite = new DomainObjectTableViewer<>(grp, SWT.NONE, listProvider, DirectDebitMandate.class, controller, null);
		mandatesComposite.addDefaultDoubleClickListener();
		mandatesComposite.setLayout(new GridLayout(1, false));
	}
	
	/**
	 * Left empty so SWT allows this widget class to be subclassed.
	 */
	protected void checkSubclass() {
	}
}

/*
 * Lists the groups that one peer bank account belongs to, with buttons to add a membership by
 * picking a group, edit a membership, or remove it after confirmation. The account lives in a
 * WritableValue; any change to it refreshes the table. The table content is rebuilt from the
 * membership DAO each time, with every membership wrapped in a group view. Add and remove both end
 * by calling the supplied Refreshable, whether or not they succeed, and report failures in an
 * error dialog naming the IBAN and group.
 */
package com.zennofen.gui.bankaccounts;

import com.zennofen.controller.Controller;
import com.zennofen.dao.PeerBankAccountGroupMembershipDao;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.PeerBankAccountGroup;
import com.zennofen.domain.PeerBankAccountGroupMembership;
import com.zennofen.gui.GuiUtils;
import com.zennofen.gui.LookupButton;
import com.zennofen.gui.Messages;
import com.zennofen.gui.Refreshable;
import com.zennofen.gui.domainobject.DialogProvider;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.listprovider.DomainObjectListProvider;
import com.zennofen.views.PeerBankAccountGroupMembershipGroupView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PeerBankAccountGroupsEditor extends Composite {
	private final Controller controller;
	private WritableValue<PeerBankAccount> peerBankAccount;
	private DomainObjectListProvider<PeerBankAccountGroupMembershipGroupView> listProvider;
	private DomainObjectTableViewer<PeerBankAccountGroupMembershipGroupView> tableViewer;
	private Button btnEdit;
	private Button btnRemove;
	private final Refreshable refresher;

	private static Logger log = LoggerFactory.getLogger(PeerBankAccountGroupsEditor.class);

	public PeerBankAccountGroupsEditor(Composite parent, int style, final Controller c, WritableValue<PeerBankAccount> obj, Refreshable refresher) {
		super(parent, style);

		this.controller = c;
		this.peerBankAccount = obj;
		// Re-reads the table whenever the bound account is replaced, so it always shows the
		// current account's memberships.
		this.peerBankAccount.addValueChangeListener(valueChangeEvent -> {
			refresh();
		});
		this.refresher = refresher;

		// Queries memberships for the account value current at call time, copies them, and wraps
		// each in a PeerBankAccountGroupMembershipGroupView for display.
		listProvider = new DomainObjectListProvider<PeerBankAccountGroupMembershipGroupView>() {
			public List<PeerBankAccountGroupMembershipGroupView> getList() {
				List<PeerBankAccountGroupMembershipGroupView> viewList = new ArrayList<>();
				List<PeerBankAccountGroupMembership> inputList = new ArrayList<PeerBankAccountGroupMembership>(controller.getPeerBankAccountGroupMembershipDao().getMemberships(peerBankAccount.getValue()));
				for (PeerBankAccountGroupMembership e : inputList) {
					viewList.add(new PeerBankAccountGroupMembershipGroupView(e));
				}
				return viewList;
			}
		};

		GridLayout gridLayout = new GridLayout(1, false);
		setLayout(gridLayout);

		Group grp = new Group(this, SWT.NONE);
		grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		grp.setText(Messages.PeerBankAccountEditor_grpGroups_text);
		grp.setLayout(new GridLayout(1, false));

		tableViewer = new DomainObjectTableViewer<PeerBankAccountGroupMembershipGroupView>(grp, SWT.CHECK, listProvider, PeerBankAccountGroupMembershipGroupView.class, controller, null, null, false, true);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Fixes the table's preferred height at 260 pixels while still letting it fill the group.
		gridData.heightHint = 260;
		tableViewer.setLayoutData(gridData);
		// Edits the membership behind the view row rather than the view itself. The dialog is
		// parented to this composite's shell.
		tableViewer.setDialogProvider(new DialogProvider<PeerBankAccountGroupMembershipGroupView>() {
			public Dialog getDialog(Shell shell, PeerBankAccountGroupMembershipGroupView object, Controller controller) {
				return new DomainObjectEditorDialog<PeerBankAccountGroupMembership>(getShell(), SWT.NONE, object.getPeerBankAccountGroupMembership(), controller);
			}
		});
		tableViewer.addDefaultDoubleClickListener();
		
		Composite compositeButtons = new Composite(grp, SWT.NONE);
		compositeButtons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		RowLayout rl_compositeButtons = new RowLayout(SWT.HORIZONTAL);
		rl_compositeButtons.marginLeft = 0;
		compositeButtons.setLayout(rl_compositeButtons);

		DomainObjectListProvider<PeerBankAccountGroup> groupList = controller.getPeerBankAccountGroupDao().getAll();

		// Offers all groups from the DAO; the change listener passes the picked group, possibly
		// null, to addPeerBankAccountGroup.
		final LookupButton<PeerBankAccountGroup> lookup = new LookupButton<PeerBankAccountGroup>(compositeButtons, SWT.NONE, Messages.PeerBankAccountGroupsEditor_btnAdd_text, c, groupList, PeerBankAccountGroup.class, true);
		lookup.addChangeListener(new IChangeListener() {
			public void handleChange(ChangeEvent event) {
				PeerBankAccountGroup selection = lookup.getSelectedObject();
				addPeerBankAccountGroup(selection);
			}
		});
		
		btnEdit = new Button(compositeButtons, SWT.NONE);
		btnEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				tableViewer.modifyCurrentTableEntry();
			}
		});
		btnEdit.setText(Messages.BtnEdit_text);

		btnRemove = new Button(compositeButtons, SWT.NONE);
		btnRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// With no selected row the button does nothing.
				PeerBankAccountGroupMembershipGroupView element = tableViewer.getSelectedElement();
				if (null == element) {
					return;
				}
				PeerBankAccountGroupMembership selection = element.getPeerBankAccountGroupMembership();
				removePeerBankAccountGroup(selection);
			}
		});
		btnRemove.setText(Messages.BtnRemove_text);
		
		GuiUtils.bindButtonStateHandler(tableViewer, this::setButtonState);
	}

	private void setButtonState() {
		GuiUtils.setButtonState(tableViewer, btnEdit, btnRemove, null, null, null, true);
	}

	/**
	 * Left empty so SWT allows this widget class to be subclassed.
	 */
	protected void checkSubclass() {
	}

	protected void refresh() {
		tableViewer.refresh();
	}

	/**
	 * A null membership returns before the confirmation dialog, but the finally block still calls
	 * the refresher.
	 */
	protected void removePeerBankAccountGroup(PeerBankAccountGroupMembership membership) {
		try {
			if (membership == null) {
				return;
			}
			// openConfirm returns false when the user cancels, which leaves the membership
			// untouched.
			if (!MessageDialog.openConfirm(getShell(), Messages.PeerBankAccountGroupsEditor_removeFromGroup_title, Messages.PeerBankAccountGroupsEditor_removeFromGroup_text)) {
				return;
			}

			PeerBankAccountGroupMembershipDao dao = controller.getPeerBankAccountGroupMembershipDao();
			dao.removeGeneric(membership);
		}
		catch (Exception e) {
			String grp = "";
			grp = membership.getPeerBankAccountGroup().getName();
			// When no account is bound, the IBAN placeholder is filled with an empty string.
			// NLS.bind puts the IBAN at {0} and the group name at {1} of the message.
			String iban = peerBankAccount.getValue() != null ? peerBankAccount.getValue().getIban() : "";
			String msg = NLS.bind(Messages.PeerBankAccountGroupsEditor_cannotRemoveGroup_text, iban, grp);
			MessageDialog.openError(getShell(), Messages.PeerBankAccountGroupsEditor_cannotRemoveGroup_title, msg);
			log.error(msg, e);
		}
		finally {
			refresher.refresh();
		}
	}

	/**
	 * A null group from the lookup returns before the try, so the refresher is not called in that
	 * case.
	 */
	protected void addPeerBankAccountGroup(PeerBankAccountGroup selection) {
		if (null == selection) {
			return;
		}

		try {
			PeerBankAccountGroupMembershipDao dao = controller.getPeerBankAccountGroupMembershipDao();

			// A fresh membership linking the current account to the picked group is opened in the
			// generic editor dialog; the dialog's return value is not checked here.
			PeerBankAccountGroupMembership membership = dao.newInstance();
			membership.setPeerBankAccount(peerBankAccount.getValue());
			membership.setPeerBankAccountGroup(selection);
			DomainObjectEditorDialog<PeerBankAccountGroupMembership> dlg = new DomainObjectEditorDialog<PeerBankAccountGroupMembership>(getShell(), SWT.NONE, membership, controller);
			dlg.open();
		}
		catch (Exception e) {
			String grp = "";
			grp = selection.getName();
			String iban = peerBankAccount.getValue() != null ? peerBankAccount.getValue().getIban() : "";
			String msg = NLS.bind(Messages.PeerBankAccountGroupsEditor_cannotAddGroup_text, iban, grp);
			MessageDialog.openError(getShell(), Messages.PeerBankAccountGroupsEditor_cannotAddGroup_title, msg);
			log.error(msg, e);
		}
		finally {
			// Called after both success and failure so the owning view reloads.
			refresher.refresh();
		}
	}
}

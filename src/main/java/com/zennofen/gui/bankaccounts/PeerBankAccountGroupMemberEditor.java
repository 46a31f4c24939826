/*
 * Shows the members of one peer bank account group in a checkbox table and lets the user add,
 * edit, remove and move them, with an optional scheduled-tasks tab. The table's list provider
 * reloads the group from the owning dialog and reassigns the shared peerBankAccountGroup and
 * membershipList fields, which the button, lookup and batch-update handlers then read. Adding
 * creates unsaved memberships, shows one editor on a template, copies the template into each
 * membership, looks up a valid direct debit mandate and merges them. Every action ends in refresh,
 * which empties the persistence caches, reloads the dialog, rewrites the group title with totals
 * and redraws the table.
 */
package com.zennofen.gui.bankaccounts;

import com.zennofen.controller.Controller;
import com.zennofen.dao.PeerBankAccountGroupMembershipDao;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.PeerBankAccountGroup;
import com.zennofen.domain.PeerBankAccountGroupMembership;
import com.zennofen.gui.GuiUtils;
import com.zennofen.gui.LookupButton;
import com.zennofen.gui.Messages;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.gui.domainobject.DomainObjectSelectionDialog;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.gui.scheduledtasks.ScheduledTaskComposite;
import com.zennofen.gui.scheduledtasks.ScheduledTaskGuiFactory;
import com.zennofen.license.FeatureSwitcher;
import com.zennofen.listprovider.DomainObjectListProvider;
import com.zennofen.service.DirectDebitBatchService;
import com.zennofen.service.PeerBankAccountService;
import com.zennofen.service.SepaMandateService;
import com.zennofen.views.PeerBankAccountGroupMembershipPbaView;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.window.Window;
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
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PeerBankAccountGroupMemberEditor extends Composite {
	private final Controller controller;
	private final FeatureSwitcher featureSwitcher;
	/**
	 * Reassigned to the dialog's current object on each list load, so the handlers act on the most
	 * recently reloaded group instance rather than the one passed to the constructor.
	 */
	private PeerBankAccountGroup peerBankAccountGroup;
	private DomainObjectListProvider<PeerBankAccountGroupMembershipPbaView> listProvider;
	private DomainObjectTableViewer<PeerBankAccountGroupMembershipPbaView> tableViewer;
	private Button btnEdit;
	private Button btnRemove;
	private Button btnMove;
	private final PeerBankAccountGroupEditorDialog peerBankAccountGroupEditorDialog;
	private Group grpMembers;
	private static Logger log = LoggerFactory.getLogger(PeerBankAccountGroupMemberEditor.class);
	/**
	 * Rebuilt from the group's memberships on every list load; the batch-update handler writes
	 * exactly this list back to the group and the service.
	 */
	private List<PeerBankAccountGroupMembership> membershipList;
	private String[] filterExtensions = new String[] { "*.csv;*.txt;*.xlsx;*.xls", "*" };
	private String[] filterNames = new String[] { "*.csv;*.txt;*.xlsx;*.xls", Messages.ImportProfileDialog_allFiletypes };

	/**
	 * Sequence types handed to the mandate search when memberships are added, so both first and
	 * recurring debit mandates qualify.
	 */
	private static final Set<SequenceType1Code> seqTypes = new HashSet<>();

	static {
		seqTypes.add(SequenceType1Code.FRST);
		seqTypes.add(SequenceType1Code.RCUR);
	}

	public PeerBankAccountGroupMemberEditor(final Composite parent, final int style, final Controller c,
			final PeerBankAccountGroup obj, final PeerBankAccountGroupEditorDialog peerBankAccountGroupEditorDialog) {
		super(parent, style);
		this.peerBankAccountGroupEditorDialog = peerBankAccountGroupEditorDialog;

		controller = c;
		peerBankAccountGroup = obj;
		featureSwitcher = c.getInjector().getInstance(FeatureSwitcher.class);

		// Refreshing the owning dialog before reading its object makes the table reflect the
		// reloaded group, and copying the memberships into a new list keeps later edits to the
		// group's collection from changing this list.
		listProvider = new DomainObjectListProvider<PeerBankAccountGroupMembershipPbaView>() {
			public List<PeerBankAccountGroupMembershipPbaView> getList() {
				peerBankAccountGroupEditorDialog.refresh();
				peerBankAccountGroup = peerBankAccountGroupEditorDialog.getObject();
				List<PeerBankAccountGroupMembershipPbaView> viewList = new ArrayList<>();
				membershipList = new ArrayList<>(peerBankAccountGroup.getGroupMemberships());

				for (PeerBankAccountGroupMembership e : membershipList) {
					viewList.add(new PeerBankAccountGroupMembershipPbaView(e));
				}
				return viewList;
			}
		};

		final GridLayout gridLayout = new GridLayout(1, false);
		setLayout(gridLayout);

		final TabFolder tabFolder = new TabFolder(this, SWT.NONE);
		final GridData tabFolderLayoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
		tabFolderLayoutData.widthHint = 800;
		tabFolder.setLayoutData(tabFolderLayoutData);

		final TabItem tabItemGrpMembers = new TabItem(tabFolder, SWT.NONE);
		grpMembers = new Group(tabFolder, SWT.NONE);
		grpMembers.setLayout(new GridLayout(1, false));
		tabItemGrpMembers.setControl(grpMembers);
		tabItemGrpMembers.setText(Messages.PeerBankAccountGroupMemberEditor_tabMembers_text);

		// The tab is created only when the feature switch allows it, and its composite is bound to
		// the group passed to the constructor, not to a later reloaded instance.
		if (featureSwitcher.hasScheduledTasks()) {
			// create a tab item for the scheduled tasks
			final ScheduledTaskComposite taskComposite = c.getInjector().getInstance(ScheduledTaskGuiFactory.class)
					.createScheduledTaskComposite(tabFolder, SWT.NONE, peerBankAccountGroup);
			final TabItem tabItemScheduler = new TabItem(tabFolder, SWT.NONE);
			tabItemScheduler.setControl(taskComposite);
			tabItemScheduler.setText(Messages.ShortcutPanel_linkScheduledTasks_text);
		}

		tableViewer = new DomainObjectTableViewer<PeerBankAccountGroupMembershipPbaView>(grpMembers,
				SWT.CHECK, listProvider, PeerBankAccountGroupMembershipPbaView.class, controller,
				null);
		final GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		gridData.heightHint = 300;
		tableViewer.setLayoutData(gridData);

		tableViewer.getTableViewer().addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(final DoubleClickEvent event) {
				editSelectedMembership();
			}

		});

		// The group and the memberships are merged before the refresh is queued, so the reload
		// reads saved state; asyncExec runs the refresh later on the UI thread.
		tableViewer.setOnBatchUpdate(() -> {
			final PeerBankAccountService pbaService = controller.getInjector()
					.getInstance(PeerBankAccountService.class);
			peerBankAccountGroup.getGroupMemberships().addAll(membershipList);
			controller.getPeerBankAccountGroupDao().merge(peerBankAccountGroup);
			pbaService.mergeMemberships(membershipList);
			getDisplay().asyncExec(this::refresh);
		});

		final Composite compositeButtons = new Composite(grpMembers, SWT.NONE);
		compositeButtons.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		final RowLayout rl_compositeButtons = new RowLayout(SWT.HORIZONTAL);
		rl_compositeButtons.marginLeft = 0;
		compositeButtons.setLayout(rl_compositeButtons);

		// The lookup offers the DAO's full account list; the same account can be chosen more than
		// once, because the code does not check existing memberships.
		final DomainObjectListProvider<PeerBankAccount> accountList = controller.getPeerBankAccountDao().getAll();
		final LookupButton<PeerBankAccount> lookup = new LookupButton<PeerBankAccount>(compositeButtons, SWT.NONE,
				Messages.PeerBankAccountGroupsEditor_btnAdd_text, controller, accountList, PeerBankAccount.class, false);

		lookup.addChangeListener(new IChangeListener() {
			public void handleChange(final ChangeEvent event) {
				try {
					final List<PeerBankAccount> selection = lookup.getSelectedObjects();
					// An empty or null selection still merges the group and then returns; the
					// finally block below still resets the lookup and refreshes.
					if (selection == null || selection.size() <= 0) {
						controller.getPeerBankAccountGroupDao().merge(peerBankAccountGroup);
						return;
					}

					// Null means building a membership threw an exception, which has already been
					// logged, so nothing is edited.
					final List<PeerBankAccountGroupMembership> memberships = addPeerBankAccountNonPersistent(selection);
					PeerBankAccountGroupMembership firstMembership = null;

					if (null == memberships || memberships.size() <= 0) {
						return;
					}

					firstMembership = memberships.get(0);

					// edit an empty membership object which is then also the template
					// for additional
					// memberships
					final PeerBankAccountGroupMembership template = new PeerBankAccountGroupMembership();

					// With several accounts the template gets an unsaved placeholder account named
					// by the all-selected text, so the single dialog does not name just one of
					// them; for example, choosing 3 accounts opens one dialog whose values are
					// copied into 3 memberships.
					if (memberships.size() > 1) {
						final PeerBankAccount dummyAccount = new PeerBankAccount();
						dummyAccount.setName(Messages.PeerBankAccountGroupMemberEditor_allSelectedBankAccounts_text);
						template.setPeerBankAccount(dummyAccount);
					} else {
						template.setPeerBankAccount(firstMembership.getPeerBankAccount());
					}

					template.setPeerBankAccountGroup(firstMembership.getPeerBankAccountGroup());

					// persistEntity is false, so the dialog does not save the template itself; the
					// memberships are merged only after OK, and on cancel they are never merged.
					if (editMembership(template, false)) {
						final SepaMandateService service = controller.getSepaMandateService();

						for (final PeerBankAccountGroupMembership membership : memberships) {
							// The mandate is set after the copy, so the search result replaces any
							// mandate value taken over from the template.
							membership.copy(template);
							// search for suitable direct debit mandate
							final DirectDebitMandate mandate = service.findValidMandate(membership.getPeerBankAccount(),
									true, seqTypes);
							membership.setDirectDebitMandate(mandate);
							controller.getPeerBankAccountGroupMembershipDao().merge(membership);
						}
					}
				} finally {
					// Runs on every path, including the early returns and exceptions, so the
					// lookup starts empty on its next change and the table always reloads.
					lookup.setSelectedObject(null);
					refresh();
				}
			}
		});

		btnEdit = new Button(compositeButtons, SWT.NONE);
		btnEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				editSelectedMembership();
			}
		});
		btnEdit.setText(Messages.BtnEdit_text);

		btnRemove = new Button(compositeButtons, SWT.NONE);
		btnRemove.setText(Messages.BtnRemove_text);

		btnRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// With nothing selected no confirmation is shown and nothing is removed.
				if (tableViewer.getSelection().size() == 0) {
					return;
				}

				if (tableViewer.getSelection().size() > 0) {
					if (!MessageDialog.openQuestion(getShell(), Messages.DomainObjectTableViewer_ConfirmDelete_title,
							Messages.DomainObjectTableViewer_ConfirmDeleteMulti_text)) {
						return;
					}
				}

				// Each removal catches its own errors, so one failed membership shows an error
				// dialog and the loop goes on with the rest.
				for (final PeerBankAccountGroupMembershipPbaView element : tableViewer.getSelection()) {
					removePeerBankAccount(element);
				}

				// A single refresh after the loop reloads the table once, however many rows were
				// removed.
				refresh();
			}
		});

		btnMove = new Button(compositeButtons, SWT.NONE);
		btnMove.setText(Messages.PeerBankAccountGroupMemberEditor_btnMove);

		btnMove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {

				// Refresh runs even when the move dialog was cancelled or no group was chosen.
				moveBankAccounts();
				refresh();
			}
		});

		GuiUtils.bindButtonStateHandler(tableViewer, this::setButtonState);

		refresh();
	}

	private void setButtonState() {
		// GuiUtils enables Edit and Remove from the table selection, and the three callbacks let
		// it switch Move on or off alongside them.
		GuiUtils.setButtonState(tableViewer, btnEdit, btnRemove, (e) -> btnMove.setEnabled(true),
				() -> btnMove.setEnabled(false), () -> btnMove.setEnabled(true), false);
	}

	protected void moveBankAccounts() {
		// The current group is excluded from the choices, so a membership cannot be moved to the
		// group it is already in.
		final Set<PeerBankAccountGroup> exceptSet = new HashSet<>();
		exceptSet.add(peerBankAccountGroup);

		DomainObjectSelectionDialog<PeerBankAccountGroup> selection = null;
		selection = new DomainObjectSelectionDialog<PeerBankAccountGroup>(getShell(), controller,
				controller.getPeerBankAccountGroupDao().getAllExcept(exceptSet), PeerBankAccountGroup.class, true);

		if (selection.open() != Window.OK) {
			return;
		}

		final PeerBankAccountGroup selectedGroup = selection.getSelectedElement();
		if (null == selectedGroup) {
			return;
		}

		final PeerBankAccountService srv = controller.getPeerBankAccountService();

		// Memberships are moved one at a time and failures are caught per membership; if 2 of 5
		// fail, the other 3 are moved and 2 error dialogs appear.
		for (final PeerBankAccountGroupMembershipPbaView element : tableViewer.getSelection()) {
			final PeerBankAccountGroupMembership membership = element.getPeerBankAccountGroupMembership();

			try {
				srv.moveMembershipsToGroup(selectedGroup, membership);
			} catch (final Exception e) {
				log.error("Move to other group failed", e);
				MessageDialog.openError(getShell(), Messages.PeerBankAccountGroupMemberEditor_moveFailed_title,
						Messages.PeerBankAccountGroupMemberEditor_moveFailed_text);
			}
		}

		// Clearing the table selection keeps moved rows from staying selected for the next action.
		tableViewer.getTableViewer().getTable().deselectAll();
	}

	/**
	 * Returns true only when the dialog closes with OK; persistEntity decides whether the dialog
	 * saves the object itself or leaves saving to the caller.
	 */
	private boolean editMembership(final PeerBankAccountGroupMembership membership, final boolean persistEntity) {
		final DomainObjectEditorDialog<PeerBankAccountGroupMembership> dlg = new DomainObjectEditorDialog<PeerBankAccountGroupMembership>(
				getShell(), SWT.NONE, membership, controller);
		boolean commit = false;
		dlg.setPersistEntity(persistEntity);
		if (dlg.open() == Window.OK) {
			commit = true;
		}
		return commit;
	}

	/**
	 * The membership is deleted through its DAO, then taken out of the in-memory group before the
	 * group is merged, so the merged group no longer lists it.
	 */
	protected void removePeerBankAccount(final PeerBankAccountGroupMembershipPbaView element) {
		try {
			final PeerBankAccountGroupMembershipDao dao = controller.getPeerBankAccountGroupMembershipDao();
			final PeerBankAccountGroupMembership membership = element.getPeerBankAccountGroupMembership();
			dao.removeGeneric(membership);
			peerBankAccountGroup.getGroupMemberships().remove(membership);
			controller.getPeerBankAccountGroupDao().merge(peerBankAccountGroup);
			tableViewer.getTableViewer().getTable().deselectAll();
		} catch (final Exception e) {
			log.error("Could not remove PeerBankAccount " + element.getIban() + " from group "
					+ peerBankAccountGroup.getName(), e);
			MessageDialog.openError(getShell(), Messages.PeerBankAccountGroupsEditor_cannotRemoveGroup_title, NLS.bind(
					Messages.PeerBankAccountGroupsEditor_cannotRemoveGroup_text, element.getIban(), peerBankAccountGroup.getName()));
		}
	}

	/**
	 * Builds one unsaved membership per selected account, linked to the current group; nothing is
	 * written here.
	 */
	protected List<PeerBankAccountGroupMembership> addPeerBankAccountNonPersistent(
			final List<PeerBankAccount> selection) {
		PeerBankAccount sel = null;
		try {
			final List<PeerBankAccountGroupMembership> memberships = new ArrayList<PeerBankAccountGroupMembership>();

			for (final PeerBankAccount p : selection) {
				sel = p;
				final PeerBankAccountGroupMembershipDao dao = controller.getPeerBankAccountGroupMembershipDao();

				PeerBankAccountGroupMembership membership = dao.newInstance();
				membership.setPeerBankAccount(sel);
				membership.setPeerBankAccountGroup(peerBankAccountGroup);
				memberships.add(membership);
			}

			return memberships;
		} catch (final Exception e) {
			log.error("Could not add PeerBankAccount " + (sel != null ? sel.getIban() : "") + " to group "
					+ peerBankAccountGroup.getName(), e);
			return null;
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Unlike adding, editing passes true so the dialog saves the membership itself; the refresh
	 * runs whether the user confirmed or cancelled.
	 */
	private void editSelectedMembership() {
		final PeerBankAccountGroupMembershipPbaView selection = tableViewer
				.getSelectedElement();

		if (null == selection) {
			return;
		}

		final PeerBankAccountGroupMembership membership = selection.getPeerBankAccountGroupMembership();
		editMembership(membership, true);
		refresh();
	}

	/**
	 * The title arguments are bound in the order member count, debit total, credit total, which
	 * matches the placeholders in the message text.
	 */
	private void updateGroupTotals(Collection<PeerBankAccountGroupMembership> memberships) {
		PeerBankAccountService pbaService = controller.getInjector().getInstance(PeerBankAccountService.class);
		// The service sums the group's amounts split into credit and debit, and the batch service
		// formats each sum for display.
		PeerBankAccountService.TotalGroupAmounts totalGroupAmounts = pbaService.getTotalAmountsForGroup(memberships);
		DirectDebitBatchService batchService = controller.getInjector().getInstance(DirectDebitBatchService.class);
		String totalCdtAmountStr = batchService.getTotalAmountString(totalGroupAmounts.getCdtAmounts());
		String totalDbtAmountStr = batchService.getTotalAmountString(totalGroupAmounts.getDbtAmounts());
		grpMembers.setText(
				NLS.bind(Messages.PeerBankAccountGroupMemberEditor_grpMembers_text,
						new Object[] { memberships.size(),
						totalDbtAmountStr, totalCdtAmountStr }));
	}

	/**
	 * The entity manager and the shared cache are emptied before the dialog reloads, so the group
	 * and its memberships come back from the database and any unmerged changes to loaded objects
	 * are dropped.
	 */
	protected void refresh() {
		//clear the internal object cache
		controller.getEntityManager().clear();
		controller.getEntityManager().getEntityManagerFactory().getCache().evictAll();
		peerBankAccountGroupEditorDialog.refresh();
		// Reads the memberships from the dialog's freshly reloaded object rather than from the
		// peerBankAccountGroup field, which may still hold an older instance.
		List<PeerBankAccountGroupMembership> memberships = new ArrayList<>(peerBankAccountGroupEditorDialog.getObject().getGroupMemberships());
		updateGroupTotals(memberships);
		tableViewer.refresh();
	}
}

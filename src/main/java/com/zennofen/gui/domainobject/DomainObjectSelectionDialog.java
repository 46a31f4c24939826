/*
 * Lets the user pick objects from a table filled by the list provider: one row under SWT.SINGLE,
 * or several through check boxes. A preselection set before opening is applied when the dialog
 * area is built. OK or a double click copies the viewer's selection into the field that the
 * getters read after the dialog closes. Cancel leaves that field as it was, so the getters then
 * return the preselection.
 */
package com.zennofen.gui.domainobject;

import com.zennofen.controller.Controller;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.gui.AutoPackingDialog;
import com.zennofen.gui.Messages;
import com.zennofen.listprovider.DomainObjectListProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog in which the user chooses one object (or, if allowed, several) from a table; a double click chooses
 * the clicked one.
 */
public class DomainObjectSelectionDialog<T extends AbstractModelObject> extends AutoPackingDialog {

	private final Controller controller;
	private final DomainObjectListProvider<T> listProvider;
	private final Class<T> clazz;
	private final boolean singleSelection;
	private DomainObjectTableViewer<T> viewer;
	/**
	 * Never null; holds the preselection until OK replaces it with the viewer's selection.
	 */
	private List<T> selected = new ArrayList<>();

	public DomainObjectSelectionDialog(final Shell parentShell, final Controller controller,
			final DomainObjectListProvider<T> listProvider, final Class<T> clazz) {
		this(parentShell, controller, listProvider, clazz, true);
	}

	public DomainObjectSelectionDialog(final Shell parentShell, final Controller controller,
			final DomainObjectListProvider<T> listProvider, final Class<T> clazz, final boolean singleSelection) {
		super(parentShell);
		this.controller = controller;
		this.listProvider = listProvider;
		this.clazz = clazz;
		this.singleSelection = singleSelection;
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.getTranslation(Object.class, clazz.getSimpleName()));
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		viewer = new DomainObjectTableViewer<>(container, singleSelection ? SWT.SINGLE : SWT.CHECK, listProvider, clazz,
				controller, null, null, false, false);
		viewer.setLayoutData(getDefaultGridData());
		// Runs only while the dialog area is built, so setSelectedElement has an effect only when
		// called before the dialog opens; true scrolls the row into view.
		viewer.getTableViewer().setSelection(new StructuredSelection(selected), true);
		// A double click goes through okPressed, so it stores the selection exactly as the OK
		// button does.
		viewer.getTableViewer().addDoubleClickListener(e -> okPressed());
		return container;
	}

	@Override
	protected void okPressed() {
		selected = viewer.getSelection();
		super.okPressed();
	}

	/** Preselects the object */
	public void setSelectedElement(final T element) {
		selected = null == element ? new ArrayList<>() : new ArrayList<>(List.of(element));
	}

	public T getSelectedElement() {
		// With several checked objects, only the first is returned; null when none is chosen.
		return selected.isEmpty() ? null : selected.get(0);
	}

	public List<T> getSelectedElements() {
		return selected;
	}
}

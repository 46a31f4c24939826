/*
 * Abstract base for panels of the main window that build their widgets in a fixed order once a
 * subclass calls createComponent, which the constructor does not do. A header goes first and gets
 * the subclass's buttons and an optional title. The subclass's contents are then added under it on
 * this same composite. Subclasses also supply refresh and can override two navigation hooks, which
 * by default allow leaving and entering.
 */
package com.zennofen.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class MainWindowComponent extends Composite {
	public MainWindowComponent(Composite parent, int style) {
		super(parent, style);
	}

	protected void createComponent() {
		FormHeader formHeader = new FormHeader(this, SWT.NONE);
		// The button bar is parented to the header, not to this composite, so the buttons sit in
		// the header row.
		createButtonBar(formHeader);

		String headerLabel = getHeaderLabel();

		// A null label means the header gets no label at all.
		if (null != headerLabel) {
			formHeader.addLabel(headerLabel);
		}

		createContents(this);
	}

	protected abstract String getHeaderLabel();

	protected Composite createButtonBar(Composite parent) {
		Composite buttonBar = new Composite(parent, SWT.NONE);
		// The bar fills its cell horizontally and does not grow vertically, so the parent header
		// must use a GridLayout for this layout data to apply.
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		RowLayout buttonBarlayout = new RowLayout(SWT.HORIZONTAL);
		// The left margin is zeroed so the first button lines up with the header's edge.
		buttonBarlayout.marginLeft = 0;
		buttonBar.setLayout(buttonBarlayout);

		createButtonsForButtonBar(buttonBar);

		return buttonBar;
	}

	protected abstract void createContents(Composite parent);

	protected abstract void createButtonsForButtonBar(Composite bar);

	@Override
	protected void checkWidget() {
		super.checkWidget();
	}

	public abstract void refresh();

	/**
	 * Returning true keeps the user on this component, and the default of false lets navigation
	 * leave.
	 */
	public boolean preventNavigationExit() {
		return false;
	}

	public NavigationPreventionReason preventNavigationEnter() {
		return NavigationPreventionReason.NONE;
	}
}

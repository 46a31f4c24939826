package com.zennofen.gui.domainobject;

import com.zennofen.domain.AbstractModelObject;

import java.util.function.BooleanSupplier;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;

/**
 * Opens the dialog of the double-clicked object of a table: for editing while the table is editable,
 * else to view it.
 */
public class DoubleClickListener<T extends AbstractModelObject> implements IDoubleClickListener {

	private final DomainObjectTableViewer<T> viewer;
	private final BooleanSupplier editable;

	public DoubleClickListener(final DomainObjectTableViewer<T> viewer) {
		this(viewer, viewer.getEditable());
	}

	public DoubleClickListener(final DomainObjectTableViewer<T> viewer, final BooleanSupplier editable) {
		this.viewer = viewer;
		this.editable = editable;
	}

	@Override
	public void doubleClick(final DoubleClickEvent event) {
		viewer.modifyCurrentTableEntry(editable.getAsBoolean());
	}
}

/*
 * A composite holding one button that opens a DomainObjectSelectionDialog over the given list
 * provider and preselects the current single selection. Confirmed choices are stored in
 * selectedObjects and announced through changeValue, whose value also serves as the "has a
 * selection" flag: while it is null, both getters return null. Listeners added with
 * addChangeListener are notified through changeValue whenever the selection is set or cleared,
 * whether by the dialog or by setSelectedObject.
 */
package com.zennofen.gui;

import com.zennofen.controller.Controller;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.gui.domainobject.DomainObjectSelectionDialog;
import com.zennofen.listprovider.DomainObjectListProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public final class LookupButton<T extends AbstractModelObject> extends Composite {

    /**
     * May hold a list even when changeValue is null; the getters consult changeValue first.
     */
    protected List<T>         selectedObjects = new ArrayList<T>();
    protected WritableValue<List<T>> changeValue = new WritableValue<List<T>>();

    public LookupButton(Composite parent, int style, String text, final Controller controller, final DomainObjectListProvider<T> listProvider, final Class<T> clazz, boolean singleSelection) {
        super(parent, style);

        GridLayout gl_lookup = new GridLayout(1, false);
        gl_lookup.verticalSpacing = 0;
        gl_lookup.marginHeight = 0;
        gl_lookup.marginWidth = 0;
        gl_lookup.horizontalSpacing = 0;
        this.setLayout(gl_lookup);

        Button btnLookup = new Button(this, SWT.NONE);

        btnLookup.setText(text);
        btnLookup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                DomainObjectSelectionDialog<T> selection = new DomainObjectSelectionDialog<T>(getShell(), controller, listProvider, clazz, singleSelection);
                T preselected = getSelectedObject();
                selection.setSelectedElement(preselected);
                if (selection.open() == DomainObjectSelectionDialog.OK) {
                    selectedObjects = selection.getSelectedElements();
                    // Setting null first forces a change even when the new list equals the old
                    // one; listeners therefore see two events, one to null and one to the list.
                    changeValue.setValue(null);
                    changeValue.setValue(selectedObjects);
                }
            }
        });
    }

    public void addChangeListener(IChangeListener listener) {
        changeValue.addChangeListener(listener);
    }

    @Override
    protected void checkSubclass() {
    }

    public T getSelectedObject() {
        // A null changeValue means nothing is selected, whatever selectedObjects holds.
        if (changeValue.getValue() == null) {
            return null;
        } else {
            if (selectedObjects == null) {
                return null;
            } else {
                // Only a single selection counts: with two objects selected this returns null, so
                // the dialog then opens with nothing preselected.
                if (selectedObjects.size() == 1) {
                    return selectedObjects.get(0);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * A null value clears the selection with a single change event to null; a non-null value
     * becomes a one-element list.
     */
    public void setSelectedObject(T value) {
        selectedObjects = new ArrayList<T>();
        if (null != value) {
            selectedObjects.add(value);
            changeValue.setValue(null);
            changeValue.setValue(selectedObjects);
        } else {
            changeValue.setValue(null);
        }
    }

    public List<T> getSelectedObjects() {
        if (changeValue.getValue() == null) {
            return null;
        } else {
            // Returns the stored list itself, so changes made by the caller affect this button's
            // state.
            return selectedObjects;
        }
    }
}

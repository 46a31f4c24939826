package com.zennofen.gui.backup;

import org.eclipse.swt.widgets.Composite;

/**
 * Creates GUI composites
 */
public interface SnapshotCompositeGuiFactory {
    /**
     * Creates a snapshot composite component.
     *
     * @param parent the parent in the hierarchy of SWT graphic components
     * @param style  the (very few) SWT styles applying to this component
     */
    abstract SnapshotComposite createSnapshotComposite(final Composite parent, final int style);
}

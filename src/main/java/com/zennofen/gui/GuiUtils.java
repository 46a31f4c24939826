package com.zennofen.gui;

import com.zennofen.domain.AbstractModelObject;
import com.zennofen.gui.domainobject.DomainObjectProperties;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Helpers of the GUI: hints beside controls, enabling whole composites, and the buttons that act on a
 * table's selection.
 */
public final class GuiUtils {

	/** The controls that {@link #setEnabledRecursive} leaves alone to keep texts readable */
	public static final Set<Class<?>> LABELS = Set.of(Label.class, CLabel.class);

	/** Data key of controls that stay disabled when their composite is enabled */
	public static final String READ_ONLY = "com.zennofen.readOnly";

	private GuiUtils() {
	}

	/** Adds a hint beside the control: an image (a question mark if null) whose tooltip is the hint */
	public static Label addHint(final Composite parent, final Control control, final Image image, final String hint) {
		final Label label = new Label(parent, SWT.NONE);
		if (null == image) {
			label.setText("(?)");
		} else {
			label.setImage(image);
		}
		label.setToolTipText(hint);
		label.moveBelow(control);
		return label;
	}

	/** Adds the hint of a bean property beside its control in a group */
	public static <T> Label addHintToGroup(final Group group, final Control control, final BeanGui<T> beanGui,
			final DomainObjectProperties<T> property) {
		return addHint(group, control, null, beanGui.getHint(property));
	}

	/**
	 * Enables or disables the composite's controls and theirs, except the controls of the given classes and, when
	 * enabling, the read-only ones.
	 */
	public static void setEnabledRecursive(final Composite composite, final boolean enabled, final Set<Class<?>> except) {
		for (final Control control : composite.getChildren()) {
			if ((null == except || !except.contains(control.getClass()))
					&& !(enabled && Boolean.TRUE.equals(control.getData(READ_ONLY)))) {
				control.setEnabled(enabled);
			}
			if (control instanceof Composite c) {
				setEnabledRecursive(c, enabled, except);
			}
		}
	}

	/** Runs the handler now and whenever the table's selection or checked elements change */
	public static <T extends AbstractModelObject> void bindButtonStateHandler(final DomainObjectTableViewer<T> viewer,
			final Runnable handler) {
		viewer.getTableViewer().addSelectionChangedListener(e -> handler.run());
		viewer.getTableViewer().getTable().addListener(SWT.Selection, e -> handler.run());
		handler.run();
	}

	/**
	 * Sets the buttons for the table's selection: edit for one element, remove for one or more (only one if
	 * singleOnly) while the table is editable; then runs the action for one, no or several selected elements.
	 */
	public static <T extends AbstractModelObject> void setButtonState(final DomainObjectTableViewer<T> viewer,
			final Button edit, final Button remove, final Consumer<T> single, final Runnable none, final Runnable multiple,
			final boolean singleOnly) {
		final List<T> selection = viewer.getSelection();
		if (null != edit) {
			edit.setEnabled(selection.size() == 1);
		}
		if (null != remove) {
			remove.setEnabled(viewer.isEditable() && (singleOnly ? selection.size() == 1 : !selection.isEmpty()));
		}
		if (selection.size() == 1 && null != single) {
			single.accept(selection.get(0));
		} else if (selection.isEmpty() && null != none) {
			none.run();
		} else if (selection.size() > 1 && null != multiple) {
			multiple.run();
		}
	}
}

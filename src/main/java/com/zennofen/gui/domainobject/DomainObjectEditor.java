/*
 * Builds a label and a control for each property that BeanGui lists with a setter. Each control is
 * bound through one DataBindingContext to that property of the object held in a WritableValue, so
 * setObject swaps the edited object under every field at once. The statuses of all bindings, plus
 * those of the extra validators added for new objects, are merged into one aggregate status.
 * isValid and the change listeners read that status. Disposing the widget disposes the context and
 * its bindings.
 */
package com.zennofen.gui.domainobject;

import com.zennofen.controller.Controller;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.gui.BeanGui;
import com.zennofen.gui.GuiUtils;
import com.zennofen.gui.Messages;

import jakarta.persistence.Entity;
import jakarta.persistence.PersistenceUnitUtil;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.AggregateValidationStatus;
import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.beans.typed.BeanProperties;
import org.eclipse.core.databinding.conversion.IConverter;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.databinding.validation.MultiValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.databinding.viewers.typed.ViewerProperties;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A form that edits the visible, writable bean properties of an object (see {@link BeanGui}) through JFace data
 * binding: texts (with conversion of numbers and dates), check boxes for booleans, combos for enums and
 * for references to entities; properties the program sets, or named read-only, are shown disabled.
 * Input that a property's validator or conversion refuses is marked (colour, tooltip) and not written to the object,
 * unless the object is new: a new object takes what its validator refuses.
 */
public class DomainObjectEditor<T extends AbstractModelObject> extends Composite {

	private final Controller controller;
	/**
	 * Holds the edited object; each field's model observes its property as a detail of this value.
	 */
	private final WritableValue<T> value = new WritableValue<>();
	private final DataBindingContext context = new DataBindingContext();
	/**
	 * MAX_SEVERITY reports the worst status among all bindings and added validation providers.
	 */
	private final AggregateValidationStatus status = new AggregateValidationStatus(context,
			AggregateValidationStatus.MAX_SEVERITY);
	/**
	 * Maps each property to its label and control, so hideProperty can hide both.
	 */
	private final Map<String, Control[]> rows = new HashMap<>();

	public DomainObjectEditor(final Composite parent, final int style, final T object, final Controller controller,
			final Set<String> readOnlyProperties) {
		// One label and field pair per row, which gives a two-column grid.
		this(parent, style, object, controller, readOnlyProperties, 1);
	}

	/**
	 * @param readOnlyProperties properties shown disabled, or null
	 * @param columns            the number of label and field pairs in a row
	 */
	public DomainObjectEditor(final Composite parent, final int style, final T object, final Controller controller,
			final Set<String> readOnlyProperties, final int columns) {
		super(parent, style);
		this.controller = controller;
		value.setValue(object);
		// Each pair takes two grid columns; for example, columns 2 gives a four-column grid.
		setLayout(new GridLayout(2 * columns, false));
		final BeanGui<T> gui = new BeanGui<>(controller.getFeatureManager());
		for (final DomainObjectProperties<T> p : gui.getProperties(object.getClass())) {
			// Properties without a setter are skipped. Properties that BeanGui marks as not
			// editable are still shown, but disabled.
			if (null != p.setter) {
				addField(gui, object.getClass(), p, p.editable && (null == readOnlyProperties || !readOnlyProperties.contains(p.property)));
			}
		}
		addDisposeListener(e -> context.dispose());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void addField(final BeanGui<T> gui, final Class<?> type, final DomainObjectProperties<T> p, final boolean writable) {
		final boolean entity = p.type.isAnnotationPresent(Entity.class);
		// Only these types can be edited; a writable property of another type, such as a
		// LocalDateTime, is shown disabled.
		final boolean editable = writable && (entity || p.type.isPrimitive() || p.type.isEnum() || p.type == String.class
				|| p.type == Boolean.class || p.type == LocalDate.class || Number.class.isAssignableFrom(p.type));
		final Label label = new Label(this, SWT.NONE);
		label.setText(Messages.getTranslation(type, p.property) + ":");
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// The raw Class cast is needed because the type is only known at runtime. observeDetail
		// follows whichever object the WritableValue holds.
		final IObservableValue model = BeanProperties.value((Class) type, p.property).observeDetail(value);
		// POLICY_NEVER keeps a disabled control from ever writing back. toTarget keeps its default
		// policy, so the control still shows the model's value.
		final UpdateValueStrategy toModel = new UpdateValueStrategy(editable ? UpdateValueStrategy.POLICY_UPDATE
				: UpdateValueStrategy.POLICY_NEVER);
		final UpdateValueStrategy toTarget = new UpdateValueStrategy();
		final IObservableValue target;
		final Control control;
		IObservableValue<IStatus> status = null;
		// Booleans always get a check box, which is disabled when not editable.
		if (p.type == boolean.class || p.type == Boolean.class) {
			control = new Button(this, SWT.CHECK);
			target = WidgetProperties.buttonSelection().observe((Button) control);
		} else if (editable && (p.type.isEnum() || entity)) {
			final ComboViewer combo = new ComboViewer(this, SWT.READ_ONLY);
			combo.setContentProvider(ArrayContentProvider.getInstance());
			combo.setLabelProvider(LabelProvider.createTextProvider(DomainObjectTableViewer::format));
			if (entity) {
				// Entities are matched by class and persistence identifier, so the model's
				// instance selects the equal entity loaded by the choices query even when they are
				// different Java objects.
				combo.setComparer(new IElementComparer() {
					@Override
					public boolean equals(final Object a, final Object b) {
						return a == b || a.getClass() == b.getClass() && Objects.equals(id(a), id(b));
					}

					@Override
					public int hashCode(final Object element) {
						return Objects.hashCode(id(element));
					}
				});
			}
			// Enum constants are offered in declaration order.
			combo.setInput(entity ? gui.getChoices(controller.getEntityManager(), type, p) : Arrays.asList(p.type.getEnumConstants()));
			control = combo.getControl();
			target = ViewerProperties.singleSelection().observe(combo);
		} else {
			control = new Text(this, SWT.BORDER);
			target = WidgetProperties.text(SWT.Modify).observe(control);
			if (p.type == LocalDate.class) {
				// parseDate returns a String only when parsing fails, so that message becomes the
				// error. Blank text passes as valid.
				toModel.setAfterGetValidator(v -> parseDate((String) v) instanceof String problem ? ValidationStatus.error(problem)
						: ValidationStatus.ok());
				// An error from the after-get validator stops the update before conversion, so
				// this cast only ever sees a LocalDate or null.
				toModel.setConverter(IConverter.create(String.class, LocalDate.class, s -> (LocalDate) parseDate((String) s)));
			}
			final IValidator<Object> validator = gui.getValidator(controller.getInjector(), p.property);
			// For a new entity, the validator does not block writing. Its result becomes a
			// separate status instead, and the input is written either way.
			if (null != validator && isNew(value.getValue())) {
				// a new object takes refused input too, so that its owner tells a wrong entry from none (start-up wizard)
				final MultiValidator check = new MultiValidator() {
					@Override
					protected IStatus validate() {
						// Reading target inside validate lets MultiValidator re-run the check
						// whenever the text changes.
						return validator.validate(target.getValue());
					}
				};
				context.addValidationStatusProvider(check);
				status = check.getValidationStatus();
			} else if (null != validator) {
				// For stored objects, input the validator refuses stays in the control and is
				// never written to the object.
				toModel.setAfterGetValidator(validator);
			}
			// Disabled fields and date fields show the model value through
			// DomainObjectTableViewer.format instead of the default conversion.
			if (!editable || p.type == LocalDate.class) {
				toTarget.setConverter(IConverter.create(Object.class, String.class, DomainObjectTableViewer::format));
			}
		}
		control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Lets UI tests find the control by its property name.
		control.setData("org.eclipse.swtbot.widget.key", p.property);
		if (!editable) {
			control.setEnabled(false);
			// The READ_ONLY flag keeps setEnabledRecursive from enabling this control when the
			// editor is enabled.
			control.setData(GuiUtils.READ_ONLY, true);
		}
		final Binding binding = context.bindValue(target, model, toModel, toTarget);
		// Uses the MultiValidator's status when there is one, because that binding has no
		// validator and its own status would stay OK.
		final IObservableValue<IStatus> shown = null == status ? binding.getValidationStatus() : status;
		final IValueChangeListener<IStatus> marker = e -> {
			final IStatus s = shown.getValue();
			// Only ERROR or worse colours the control; a warning gets only the tooltip.
			control.setBackground(s.getSeverity() >= IStatus.ERROR ? DomainObjectTableViewer.INVALID : null);
			control.setToolTipText(s.isOK() ? null : s.getMessage());
		};
		shown.addValueChangeListener(marker);
		// Runs once so the control is marked before any change happens.
		marker.handleValueChange(null);
		rows.put(p.property, new Control[] { label, control });
	}

	/** The date of the text (null if blank), or the problem with it */
	private static Object parseDate(final String text) {
		try {
			// Blank text gives null so a date can be cleared; otherwise the trimmed text is parsed
			// with the shared DATE format.
			return StringUtils.isBlank(text) ? null : LocalDate.parse(text.trim(), DomainObjectTableViewer.DATE);
		} catch (final DateTimeParseException e) {
			// The exception message is returned as the problem text shown to the user.
			return e.getMessage();
		}
	}

	/** Whether the object is an entity not stored yet */
	private boolean isNew(final Object object) {
		// An entity counts as new only when its identifier equals Long 0; a null identifier or a
		// non-Long one does not count as new.
		return object.getClass().isAnnotationPresent(Entity.class) && Long.valueOf(0L).equals(id(object));
	}

	private Object id(final Object entity) {
		// Reads the identifier through the persistence unit of the controller's EntityManager,
		// which works for any entity class.
		final PersistenceUnitUtil util = controller.getEntityManager().getEntityManagerFactory().getPersistenceUnitUtil();
		return util.getIdentifier(entity);
	}

	/** Edits another object */
	public void setObject(final T object) {
		// Every binding observes a detail of this value, so all fields switch to the new object.
		value.setValue(object);
	}

	public T getObject() {
		return value.getValue();
	}

	/** Whether no field holds input that its validator or conversion refuses */
	public boolean isValid() {
		// Covers conversion and validator errors from every field, including the extra validators
		// of new objects.
		return status.getValue().getSeverity() < IStatus.ERROR;
	}

	public void addValidationStatusChangeListener(final IChangeListener listener) {
		status.addChangeListener(listener);
	}

	public void hideProperty(final String property) {
		// An unknown property has no row, so nothing is hidden, but the layout is still redone.
		for (final Control control : rows.getOrDefault(property, new Control[0])) {
			control.setVisible(false);
			((GridData) control.getLayoutData()).exclude = true;
		}
		// Relayout so the excluded rows give up their space.
		layout(true, true);
	}

	/** Enables or disables the fields; read-only ones stay disabled */
	@Override
	public void setEnabled(final boolean enabled) {
		// Labels are skipped so their text stays readable, and controls flagged READ_ONLY stay
		// disabled when enabling.
		GuiUtils.setEnabledRecursive(this, enabled, GuiUtils.LABELS);
	}
}

/*
 * Builds a table of domain objects of one class whose columns are the visible bean properties that
 * BeanGui gives, in the same order. The constructor lays out the table, makes the columns,
 * installs the comparator and the context menu, restores the saved sort and column order, and then
 * loads the objects from the list provider. The comparator, the column headers and setSorting
 * share sortProperty and sortDirection. Editing, deleting and batch updates change objects through
 * the controller's generic DAO and then call modified(), which runs the onModify callbacks before
 * refresh() reloads the list and clears the cached validation results.
 */
package com.zennofen.gui.domainobject;

import com.google.inject.Binding;
import com.google.inject.Key;
import com.zennofen.controller.Controller;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.gui.BeanGui;
import com.zennofen.gui.GuiPreferencesManager;
import com.zennofen.gui.Messages;
import com.zennofen.listprovider.DomainObjectListProvider;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A table of domain objects whose columns are the visible bean properties of their class (see {@link BeanGui}).
 * It sorts by a clicked column and keeps the sort and column order in the GUI preferences, colours the objects
 * that its validator finds invalid, opens an object's dialog for editing (or viewing while it is not editable),
 * deletes the selection, and offers a context menu whose items come from {@link MenuItemProvider}s; with several
 * objects selected the menu can give them all the value of the clicked cell (a batch update). With SWT.CHECK the
 * checked objects, if any, are the selection.
 */
public class DomainObjectTableViewer<T extends AbstractModelObject> extends Composite {

	/**
	 * Background of the cells of an object whose validation status is ERROR or more severe.
	 */
	static final Color INVALID = new Color(255, 205, 205);
	/** The date format of the GUI */
	public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
	/**
	 * Used by format for LocalDateTime values: day, month and four-digit year, then hours and
	 * minutes on a 24-hour clock.
	 */
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");

	protected final DomainObjectListProvider<T> listProvider;
	protected final Controller controller;
	private final Class<T> clazz;
	private final IValidator<T> validator;
	private final boolean editable;
	private final boolean savePreferences;
	private final TableViewer viewer;
	private final GuiPreferencesManager preferences;
	private final String context;
	/**
	 * Kept in the order the columns were created, so a property's position in keySet() is its
	 * column's creation index, which restorePreferences relies on.
	 */
	private final Map<String, DomainObjectProperties<T>> properties = new LinkedHashMap<>();
	/**
	 * Validation results cached per element, keyed by the element's equals and hashCode; cleared
	 * by refresh and setValidationEnabled so changed objects are checked again.
	 */
	private final Map<Object, IStatus> statuses = new HashMap<>();
	/**
	 * Columns that refresh does not pack, so their width stays zero.
	 */
	private final Set<String> hidden = new HashSet<>();
	private final List<MenuItemProvider> menuItemProviders = new ArrayList<>();
	private final List<Runnable> onModify = new ArrayList<>();
	private DialogProvider<T> dialogProvider;
	private boolean validationEnabled;
	private boolean enabled = true;
	private Predicate<T> bold;
	/**
	 * When set, a batch update merges this object and stores the merged copy back into the
	 * reference; it takes precedence over onBatchUpdate.
	 */
	private AtomicReference<? extends AbstractModelObject> mergeObject;
	private Runnable onBatchUpdate;
	/**
	 * Null means unsorted: the comparator then returns 0 and the list provider's order is kept.
	 */
	private String sortProperty;
	private int sortDirection;
	/**
	 * Set once the preferences gave a sort order; from then on setSorting leaves the order alone.
	 */
	private boolean sortRestored;

	public DomainObjectTableViewer(final Composite parent, final int style, final DomainObjectListProvider<T> listProvider,
			final Class<T> clazz, final Controller controller, final IValidator<T> validator) {
		this(parent, style, listProvider, clazz, controller, validator, null);
	}

	public DomainObjectTableViewer(final Composite parent, final int style, final DomainObjectListProvider<T> listProvider,
			final Class<T> clazz, final Controller controller, final IValidator<T> validator,
			final DialogProvider<T> dialogProvider) {
		// Validation enabled, editable, and the sort and column order saved in the preferences.
		this(parent, style, listProvider, clazz, controller, validator, dialogProvider, true, true, true);
	}

	public DomainObjectTableViewer(final Composite parent, final int style, final DomainObjectListProvider<T> listProvider,
			final Class<T> clazz, final Controller controller, final IValidator<T> validator,
			final DialogProvider<T> dialogProvider, final boolean validationEnabled, final boolean editable) {
		// Unlike the shorter constructors, this one does not save preferences.
		this(parent, style, listProvider, clazz, controller, validator, dialogProvider, validationEnabled, editable, false);
	}

	/**
	 * @param validationEnabled whether objects that the validator finds invalid are coloured
	 * @param editable          whether objects may be edited, deleted and batch updated
	 * @param savePreferences   whether the sort and column order are kept in the GUI preferences
	 */
	public DomainObjectTableViewer(final Composite parent, final int style, final DomainObjectListProvider<T> listProvider,
			final Class<T> clazz, final Controller controller, final IValidator<T> validator,
			final DialogProvider<T> dialogProvider, final boolean validationEnabled, final boolean editable,
			final boolean savePreferences) {
		super(parent, SWT.NONE);
		this.listProvider = listProvider;
		this.clazz = clazz;
		this.controller = controller;
		this.validator = validator;
		this.dialogProvider = dialogProvider;
		this.validationEnabled = validationEnabled;
		this.editable = editable;
		this.savePreferences = savePreferences;
		// getExistingBinding gives null when the injector has no binding for the manager, so
		// preferences may be null and each preference step checks for that.
		final Binding<GuiPreferencesManager> binding = controller.getInjector()
				.getExistingBinding(Key.get(GuiPreferencesManager.class));
		preferences = null == binding ? null : binding.getProvider().get();
		// The context is the simple name of the nearest ancestor whose class is not an SWT widget,
		// or of the topmost one if all are; tables of the same class in the same owner share their
		// preferences.
		Composite owner = parent;
		while (owner.getClass().getName().startsWith("org.eclipse.swt.") && null != owner.getParent()) {
			owner = owner.getParent();
		}
		context = owner.getClass().getSimpleName();

		final GridLayout layout = new GridLayout();
		layout.marginWidth = layout.marginHeight = 0;
		setLayout(layout);
		// SWT.MULTI is added unless the caller asked for SWT.SINGLE.
		viewer = new TableViewer(this, style | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
				| ((style & SWT.SINGLE) == 0 ? SWT.MULTI : 0));
		final Table table = viewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		ColumnViewerToolTipSupport.enableFor(viewer);
		new BeanGui<T>(controller.getFeatureManager()).getProperties(clazz).forEach(this::createColumn);
		viewer.setComparator(new ViewerComparator() {
			@Override
			public int compare(final Viewer v, final Object a, final Object b) {
				return null == sortProperty ? 0 : (sortDirection == 1 ? -1 : 1) * compareValues(a, b);
			}
		});
		// Menu and preferences need the columns and the properties map already filled; refresh
		// comes last so the first input is sorted and the columns are packed to it.
		createContextMenu(table);
		restorePreferences(table);
		refresh();
	}

	private void createColumn(final DomainObjectProperties<T> p) {
		properties.put(p.property, p);
		final TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(Messages.getTranslation(clazz, p.property));
		column.getColumn().setData(p.property);
		column.getColumn().setMoveable(true);
		column.getColumn().addListener(SWT.Selection, e -> {
			// Clicking the sorted column toggles the direction (0 becomes 1, 1 becomes 0);
			// clicking another column starts ascending.
			final int direction = p.property.equals(sortProperty) ? 1 - sortDirection : 0;
			sort(p.property, direction);
			if (savePreferences && null != preferences) {
				preferences.saveSortOrder(clazz, context, p.property, direction);
			}
		});
		column.getColumn().addListener(SWT.Move, e -> {
			if (savePreferences && null != preferences) {
				final Table table = viewer.getTable();
				preferences.saveColumnOrder(clazz, context,
						Arrays.stream(table.getColumnOrder()).mapToObj(i -> (String) table.getColumn(i).getData()).toList());
			}
		});
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				return format(p.get(element));
			}

			@Override
			public Color getBackground(final Object element) {
				// The status is computed once per element and cached until the next refresh.
				return status(element).getSeverity() >= IStatus.ERROR ? INVALID : null;
			}

			@Override
			public String getToolTipText(final Object element) {
				final IStatus status = status(element);
				return status.isOK() ? null : status.getMessage();
			}

			@SuppressWarnings("unchecked")
			@Override
			public Font getFont(final Object element) {
				return null != bold && bold.test((T) element) ? JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT)
						: null;
			}
		});
	}

	private void createContextMenu(final Table table) {
		final Menu menu = new Menu(table);
		table.setMenu(menu);
		menu.addListener(SWT.Show, e -> {
			// The menu is rebuilt each time it opens, so its items match the cell under the
			// pointer; over no cell it stays empty.
			Stream.of(menu.getItems()).forEach(MenuItem::dispose);
			final ViewerCell cell = viewer.getCell(table.toControl(getDisplay().getCursorLocation()));
			if (null == cell) {
				return;
			}
			menuItemProviders.forEach(provider -> provider.getMenuItem(menu, cell));
			final List<T> selection = getSelection();
			// getColumnIndex is the creation index, and getColumn uses the same index whatever
			// order the user moved the columns into.
			final DomainObjectProperties<T> p = properties.get(table.getColumn(cell.getColumnIndex()).getData());
			// A batch update is offered only with several objects selected, an editable property,
			// an editable table and a way to save the result.
			if (isEditable() && selection.size() > 1 && p.editable && (null != mergeObject || null != onBatchUpdate)) {
				final Object value = p.get(cell.getElement());
				final MenuItem item = new MenuItem(menu, SWT.PUSH);
				// The item reads as the translated property name, the formatted value of the
				// clicked cell and the number of selected objects, e.g. "Amount = 12.50 (3)".
				item.setText(NLS.bind("{0} = {1} ({2})", new Object[] { Messages.getTranslation(clazz, p.property), format(value),
						selection.size() }));
				// The selection and the value are captured when the menu opens, not when the item
				// is chosen.
				item.addListener(SWT.Selection, event -> batchUpdate(selection, p, value));
			}
		});
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void batchUpdate(final List<T> selection, final DomainObjectProperties<T> p, final Object value) {
		selection.forEach(element -> p.set(element, value));
		// If mergeObject is null then onBatchUpdate is set, since the menu item is created only
		// when one of the two is.
		if (null != mergeObject) {
			((AtomicReference) mergeObject).set(controller.getGenericDao().merge(mergeObject.get()));
		} else {
			onBatchUpdate.run();
		}
		modified();
	}

	private void restorePreferences(final Table table) {
		if (!savePreferences || null == preferences) {
			return;
		}
		final GuiPreferencesManager.SortOrder sortOrder = preferences.getSortOrder(clazz, context);
		// A saved sort property that is no longer a column is ignored.
		if (null != sortOrder && properties.containsKey(sortOrder.property)) {
			sort(sortOrder.property, sortOrder.direction);
			sortRestored = true;
		}
		final List<String> order = preferences.getColumnOrder(clazz, context);
		if (null != order) {
			final List<String> names = new ArrayList<>(properties.keySet());
			// Saved names map to current column indices and unknown names are dropped; the missing
			// indices are then appended. E.g. columns [a, b, c, d] and saved order [c, x, a] give
			// [2, 0], then [2, 0, 1, 3], a full permutation as setColumnOrder needs.
			final List<Integer> indices = new ArrayList<>(order.stream().filter(names::contains).map(names::indexOf).toList());
			for (int i = 0; i < names.size(); i++) {
				if (!indices.contains(i)) {
					indices.add(i);
				}
			}
			table.setColumnOrder(indices.stream().mapToInt(Integer::intValue).toArray());
		}
	}

	private int compareValues(final Object a, final Object b) {
		final DomainObjectProperties<T> p = properties.get(sortProperty);
		final Object x = p.get(a);
		final Object y = p.get(b);
		// Boolean.compare puts a null value before a non-null one when ascending (false before
		// true); two nulls are equal.
		if (null == x || null == y) {
			return Boolean.compare(null != x, null != y);
		}
		@SuppressWarnings("unchecked")
		final int result = x instanceof Comparable c && x.getClass() == y.getClass() ? c.compareTo(y)
				: format(x).compareToIgnoreCase(format(y));
		return result;
	}

	private void sort(final String property, final int direction) {
		sortProperty = property;
		sortDirection = direction;
		final Table table = viewer.getTable();
		// Sets the header's sort indicator; viewer.refresh() then sorts the rows again with the
		// new state.
		Stream.of(table.getColumns()).filter(c -> property.equals(c.getData())).forEach(table::setSortColumn);
		table.setSortDirection(direction == 1 ? SWT.DOWN : SWT.UP);
		viewer.refresh();
	}

	private IStatus status(final Object element) {
		if (!validationEnabled || null == validator) {
			return Status.OK_STATUS;
		}
		@SuppressWarnings("unchecked")
		final IStatus status = statuses.computeIfAbsent(element, e -> validator.validate((T) e));
		return status;
	}

	/** The text that the table shows for a value */
	public static String format(final Object value) {
		if (value instanceof Enum<?> e) {
			return Messages.getEnumTranslation(e);
		} else if (value instanceof Boolean b) {
			// True shows a check mark; false shows an empty cell, like null.
			return b ? "\u2713" : "";
		} else if (value instanceof LocalDate d) {
			return DATE.format(d);
		} else if (value instanceof LocalDateTime d) {
			return DATE_TIME.format(d);
		} else if (value instanceof BigDecimal d) {
			// At least two fraction digits and no fewer than the value's scale, in the default
			// locale: 1234.5 (scale 1) shows as "1,234.50" in an English locale, 1.125 (scale 3)
			// as "1.125".
			final NumberFormat format = NumberFormat.getNumberInstance();
			format.setMinimumFractionDigits(2);
			format.setMaximumFractionDigits(Math.max(2, d.scale()));
			return format.format(d);
		}
		return null == value ? "" : value.toString();
	}

	/** Reads the objects anew from the list provider and shows them */
	public void refresh() {
		// Lets delayed calls, such as the one that deleteList posts, do nothing after the table is
		// gone.
		if (isDisposed()) {
			return;
		}
		statuses.clear();
		viewer.setInput(listProvider.getList());
		for (final TableColumn column : viewer.getTable().getColumns()) {
			// Hidden columns are not packed, so their width stays zero.
			if (!hidden.contains(column.getData())) {
				column.pack();
			}
		}
	}

	private void modified() {
		// Callbacks run before the reload, so they act while the table still shows the old
		// objects.
		onModify.forEach(Runnable::run);
		refresh();
	}

	public TableViewer getTableViewer() {
		return viewer;
	}

	/** The checked objects if any are checked, else the selected ones, in the order of the table */
	@SuppressWarnings("unchecked")
	public List<T> getSelection() {
		final List<T> checked = new ArrayList<>();
		for (final TableItem item : viewer.getTable().getItems()) {
			if (item.getChecked()) {
				checked.add((T) item.getData());
			}
		}
		// With SWT.CHECK and nothing checked, the highlighted rows are the selection; checked
		// items come in table order.
		return checked.isEmpty() ? viewer.getStructuredSelection().toList() : checked;
	}

	/** The selected object, else the first checked one, else null */
	@SuppressWarnings("unchecked")
	public T getSelectedElement() {
		final Object selected = viewer.getStructuredSelection().getFirstElement();
		final List<T> selection = getSelection();
		// A highlighted row wins over checked items.
		return null != selected ? (T) selected : selection.isEmpty() ? null : selection.get(0);
	}

	public void setDialogProvider(final DialogProvider<T> dialogProvider) {
		this.dialogProvider = dialogProvider;
	}

	public void addDefaultDoubleClickListener() {
		viewer.addDoubleClickListener(new DoubleClickListener<>(this));
	}

	public void addContextMenuItemProvider(final MenuItemProvider provider) {
		menuItemProviders.add(provider);
	}

	/** Adds an action run after objects were changed or deleted through the table */
	public void addOnModifyCallback(final Runnable callback) {
		onModify.add(callback);
	}

	/** Shows the objects that the predicate accepts in bold */
	public void applyBoldFont(final Predicate<T> predicate) {
		bold = predicate;
		viewer.refresh();
	}

	/** Opens the dialog of the selected object, for editing if the table is editable */
	public void modifyCurrentTableEntry() {
		modifyCurrentTableEntry(isEditable());
	}

	void modifyCurrentTableEntry(final boolean edit) {
		final T element = getSelectedElement();
		if (null == element) {
			return;
		}
		// A provider may return null for an object; then the default editor dialog is used.
		Dialog dialog = null == dialogProvider ? null : dialogProvider.getDialog(getShell(), element, controller);
		if (null == dialog) {
			dialog = new DomainObjectEditorDialog<>(getShell(), SWT.NONE, element, controller);
		}
		// Only the default editor dialog can be opened read-only; other dialogs open as they are.
		if (!edit && dialog instanceof DomainObjectEditorDialog<?> editorDialog) {
			editorDialog.setEnabled(false);
		}
		// Only a confirmed edit runs the onModify callbacks; otherwise the table is just reloaded,
		// since a cancelled dialog may have refreshed its object.
		if (dialog.open() == Window.OK && edit) {
			modified();
		} else {
			refresh();
		}
	}

	/** The selection after the user confirmed deleting it; null if none or not confirmed */
	public List<T> prepareDeleteSelection() {
		final List<T> selection = getSelection();
		// With nothing selected it returns null without asking.
		return selection.isEmpty() || !MessageDialog.openConfirm(getShell(), Messages.DomainObjectTableViewer_ConfirmDelete_title,
				Messages.DomainObjectTableViewer_ConfirmDeleteMulti_text) ? null : selection;
	}

	/** Deletes the objects from the database (also from a worker thread) and then refreshes the table */
	public void deleteList(final List<T> list) {
		// The objects are removed on the calling thread; the table update is posted to the display
		// thread and skipped if the table was disposed meanwhile.
		list.forEach(controller.getGenericDao()::removeGeneric);
		getDisplay().asyncExec(() -> {
			if (!isDisposed()) {
				modified();
			}
		});
	}

	/** Deletes the selection after the user confirmed it */
	public void deleteCurrentTableEntry() {
		final List<T> selection = prepareDeleteSelection();
		if (null != selection) {
			deleteList(selection);
		}
	}

	public void hideProperty(final String property) {
		hidden.add(property);
		Stream.of(viewer.getTable().getColumns()).filter(c -> property.equals(c.getData())).forEach(c -> {
			// The column stays in place, so column indices and the saved column order are not
			// affected.
			c.setWidth(0);
			c.setResizable(false);
		});
	}

	public void unHideProperty(final String property) {
		hidden.remove(property);
		Stream.of(viewer.getTable().getColumns()).filter(c -> property.equals(c.getData())).forEach(c -> {
			c.setResizable(true);
			// Packing gives the column its width back from its contents.
			c.pack();
		});
	}

	/** Sorts by the property (direction 0 ascending, 1 descending) unless the preferences gave a sort order */
	public void setSorting(final String property, final int direction) {
		// A sort order restored from the preferences wins over the caller's default; an unknown
		// property is ignored.
		if (!sortRestored && properties.containsKey(property)) {
			sort(property, direction);
		}
	}

	public void setValidationEnabled(final boolean validationEnabled) {
		this.validationEnabled = validationEnabled;
		// Clears the cache so that the cells are coloured anew under the new setting.
		statuses.clear();
		if (!isDisposed()) {
			viewer.refresh();
		}
	}

	/** Allows or forbids changes through the table; the table itself stays usable */
	@Override
	public void setEnabled(final boolean enabled) {
		// The composite's own enabled state is not changed; only isEditable reads this flag.
		this.enabled = enabled;
	}

	public boolean isEditable() {
		return editable && enabled;
	}

	/** Tells whether the table is editable at the time of asking */
	public BooleanSupplier getEditable() {
		// The supplier asks isEditable on each call, so it sees later calls of setEnabled.
		return this::isEditable;
	}

	/** The object to merge after a batch update, which saves the changed objects with it */
	public void setMergeObjectForBatchUpdate(final AtomicReference<? extends AbstractModelObject> mergeObject) {
		this.mergeObject = mergeObject;
	}

	/** The action that saves the objects after a batch update */
	public void setOnBatchUpdate(final Runnable onBatchUpdate) {
		this.onBatchUpdate = onBatchUpdate;
	}
}

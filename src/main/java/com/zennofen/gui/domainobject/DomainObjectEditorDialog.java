package com.zennofen.gui.domainobject;

import com.zennofen.controller.Controller;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.gui.AutoPackingDialog;
import com.zennofen.gui.Messages;
import com.zennofen.gui.Refreshable;

import jakarta.persistence.EntityManager;

import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog that edits an object with a {@link DomainObjectEditor}. OK (possible while the input is valid) saves
 * the object, unless told not to persist it; Cancel undoes the changes of a stored object. A disabled dialog
 * only shows the object. Subclasses add buttons to {@link #getButtonBarAdvanced()}.
 */
public class DomainObjectEditorDialog<T extends AbstractModelObject> extends AutoPackingDialog implements Refreshable {

	protected T object;
	protected final Controller controller;
	private final int style;
	private final Set<String> readOnlyProperties;
	private DomainObjectEditor<T> editor;
	private Composite buttonBarAdvanced;
	private boolean enabled = true;
	private boolean persistEntity = true;
	private boolean useAdvancedButton;
	private boolean useCancelButton = true;

	public DomainObjectEditorDialog(final Shell parentShell, final int style, final T obj, final Controller controller) {
		this(parentShell, style, obj, controller, null);
	}

	public DomainObjectEditorDialog(final Shell parentShell, final int style, final T obj, final Controller controller,
			final Set<String> readOnlyProperties) {
		super(parentShell);
		this.object = obj;
		this.controller = controller;
		this.style = style;
		this.readOnlyProperties = readOnlyProperties;
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		// the readable name of the class
		shell.setText(Messages.getTranslation(Object.class, object.getClass().getSimpleName()));
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		// a form taller than the dialog scrolls, as ExportProfileDialog's does
		final ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		scrolled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrolled.setExpandVertical(true);
		scrolled.setExpandHorizontal(true);
		scrolled.setShowFocusedControl(true);
		final Composite container = (Composite) super.createDialogArea(scrolled);
		scrolled.setContent(container);
		scrolled.addListener(SWT.Resize, e -> scrolled.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT)));
		editor = new DomainObjectEditor<>(container, style, object, controller, readOnlyProperties);
		editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		if (!enabled) {
			editor.setEnabled(false);
		}
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		((GridLayout) parent.getLayout()).numColumns++;
		buttonBarAdvanced = new Composite(parent, SWT.NONE);
		buttonBarAdvanced.setLayout(new RowLayout());
		if (useAdvancedButton) {
			final Button advanced = new Button(buttonBarAdvanced, SWT.PUSH);
			advanced.setText(IDialogConstants.SHOW_DETAILS_LABEL);
			advanced.addListener(SWT.Selection, e -> onAdvancedPressed());
		}
		final Button ok = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		if (useCancelButton) {
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}
		editor.addValidationStatusChangeListener(e -> {
			if (!ok.isDisposed()) {
				ok.setEnabled(!enabled || editor.isValid());
			}
		});
		ok.setEnabled(!enabled || editor.isValid());
	}

	/** Called by the advanced button (see {@link #setUseAdvancedButton(boolean)}); subclasses open their dialog */
	protected void onAdvancedPressed() {
	}

	@Override
	protected void okPressed() {
		if (enabled && persistEntity) {
			try {
				final Object id = controller.getEntityManager().getEntityManagerFactory().getPersistenceUnitUtil()
						.getIdentifier(object);
				if (null == id || Long.valueOf(0L).equals(id)) {
					// a new object is stored itself: a merged copy would leave it in its owners' collections
					controller.getGenericDao().persist(object);
				} else {
					object = controller.getGenericDao().merge(object);
				}
			} catch (final RuntimeException e) {
				controller.getErrorMessageHandler().handleDefault(e);
				return;
			}
		}
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		undoChanges();
		super.cancelPressed();
	}

	@Override
	protected void handleShellCloseEvent() {
		undoChanges();
		super.handleShellCloseEvent();
	}

	private void undoChanges() {
		final EntityManager em = controller.getEntityManager();
		if (enabled && persistEntity && em.contains(object)) {
			em.refresh(object);
		}
	}

	/** Reads a stored object anew from the database and shows it */
	@Override
	@SuppressWarnings("unchecked")
	public void refresh() {
		if (persistEntity) {
			final EntityManager em = controller.getEntityManager();
			final Object id = em.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(object);
			final T stored = null == id ? null : (T) em.find(object.getClass(), id);
			if (null != stored) {
				em.refresh(stored);
				object = stored;
			}
		}
		if (null != editor && !editor.isDisposed()) {
			editor.setObject(object);
		}
	}

	public T getObject() {
		return object;
	}

	/** A disabled dialog only shows the object */
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
		if (null != editor && !editor.isDisposed()) {
			editor.setEnabled(enabled);
		}
	}

	/** Whether OK saves the object (else the caller does) */
	public void setPersistEntity(final boolean persistEntity) {
		this.persistEntity = persistEntity;
	}

	public void setUseAdvancedButton(final boolean useAdvancedButton) {
		this.useAdvancedButton = useAdvancedButton;
	}

	public void setUseCancelButton(final boolean useCancelButton) {
		this.useCancelButton = useCancelButton;
	}

	/** The part of the button bar for the dialog's further buttons */
	protected Composite getButtonBarAdvanced() {
		return buttonBarAdvanced;
	}
}

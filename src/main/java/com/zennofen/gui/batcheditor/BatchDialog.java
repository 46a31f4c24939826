/*
 * Hosts a non-blocking, resizable dialog around a batch editor, choosing the credit-transfer or
 * direct-debit editor by the batch class. Callers must call setController and setBatch before the
 * dialog is created, because configureShell and createDialogArea read both fields. The dialog and
 * its editor share the same AtomicReference holder for the batch. Pressing OK merges the held
 * batch through the controller's generic DAO and then closes. When auto-delete is enabled,
 * disposing the editor can remove an empty batch after the user confirms, and that also turns off
 * the merge on OK.
 */
package com.zennofen.gui.batcheditor;

import com.zennofen.controller.Controller;
import com.zennofen.dao.BatchDao;
import com.zennofen.dao.BatchElementDao;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.BatchElement;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.TransactionBatch;
import com.zennofen.gui.AutoPackingDialog;
import com.zennofen.gui.Messages;
import com.zennofen.icons.Icons;
import com.zennofen.validation.Validator;

import jakarta.persistence.RollbackException;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BatchDialog<BatchType extends AbstractModelObject & TransactionBatch<ElementType>, ElementType extends AbstractModelObject & BatchElement<BatchType>>
		extends
			AutoPackingDialog {
	/**
	 * Holder shared with the editor; it stays null until setBatch is called, and configureShell
	 * dereferences it.
	 */
	private AtomicReference<BatchType> batch;
	private Controller controller;
	private final Class<ElementType> elementTypeClass;
	private final Class<BatchType> batchClass;
	/**
	 * Cast in createDialogArea to the validator type of the chosen editor, so it must match
	 * batchClass.
	 */
	private final Validator<? extends AbstractModelObject> elementTypeValidator;
	private BatchEditor<?, ?> editor;

	private final DisposeListener disposeListener;

	/**
	 * Starts true, and only deleteBatchIfEmpty clears it.
	 */
	private boolean mergeOnOKButton = true;
	private boolean autoDeleteBatchIfEmpty = false;

	private static final Logger log = LoggerFactory.getLogger(BatchDialog.class);

	public BatchDialog(Shell parentShell,
			BatchDao<BatchType, ElementType> batchDao,
			BatchElementDao<ElementType, BatchType> dao,
			Class<ElementType> elementTypeClass, Class<BatchType> batchClass,
			Validator<? extends AbstractModelObject> elementTypeValidator,
			DisposeListener disposeListener) {
		super(parentShell);
		this.elementTypeClass = elementTypeClass;
		this.batchClass = batchClass;
		this.elementTypeValidator = elementTypeValidator;
		this.disposeListener = disposeListener;
		setShellStyle(SWT.BORDER | SWT.RESIZE | SWT.MAX | SWT.TITLE);
		// Makes open() return at once instead of waiting for the dialog to close, so callers can
		// learn of the close through the dispose listener they pass in.
		setBlockOnOpen(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FillLayout(SWT.HORIZONTAL));
		// Going through Object allows the unchecked cast to the concrete batch type; any
		// batchClass other than CreditTransferBatch takes the direct-debit branch.
		Object batchHolder = this.batch;
		if (this.batchClass.equals(CreditTransferBatch.class)) {
			@SuppressWarnings("unchecked")
			AtomicReference<CreditTransferBatch> b = (AtomicReference<CreditTransferBatch>) batchHolder;
			@SuppressWarnings("unchecked")
			Validator<CreditTransferInitiation> validator = (Validator<CreditTransferInitiation>) this.elementTypeValidator;
			this.editor = new CreditTransferBatchEditor(container, SWT.NONE,
					this.controller, b, validator);
		} else {
			@SuppressWarnings("unchecked")
			AtomicReference<DirectDebitBatch> b = (AtomicReference<DirectDebitBatch>) batchHolder;
			@SuppressWarnings("unchecked")
			Validator<DirectDebitInitiation> validator = (Validator<DirectDebitInitiation>) this.elementTypeValidator;
			this.editor = new DirectDebitBatchEditor(container, SWT.NONE,
					this.controller, b, validator);
		}

		// Runs when the editor is disposed, so an empty batch is only offered for deletion as the
		// dialog goes away and only if setAutoDeleteBatchIfEmpty(true) was called.
		editor.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				if (autoDeleteBatchIfEmpty) {
					deleteBatchIfEmpty();
				}
			}
		});
		if (null != disposeListener) {
			editor.addDisposeListener(disposeListener);
		}

		getShell().setImages(new Image[]{Icons.zennofen_icon16, Icons.zennofen_icon32});
		// Pressing Enter triggers the editor's edit button rather than OK.
		parent.getShell().setDefaultButton(editor.btnEdit);
		return container;
	}

	private void deleteBatchIfEmpty() {
		// Checks the entry count of the currently held batch, so an empty batch gives size 0 and
		// the user is asked.
		if (getBatch().get().getEntries().size() == 0) {
			boolean delete = MessageDialog.openQuestion(getShell(),
					Messages.BatchDialog_confirmDeleteEmptyBatch_title,
					Messages.BatchDialog_confirmDeleteEmptyBatch_text);
			if (delete) {
				try {
					// the removed batch must not be merged again when OK is pressed
					this.mergeOnOKButton = false;
					// The batch is merged first and the instance returned by merge is removed, as
					// JPA only removes managed entities; failures are just logged, and
					// mergeOnOKButton stays false even then.
					AbstractModelObject mergedBatch = this.controller.getGenericDao()
							.merge(getBatch().get());
					this.controller.getGenericDao().removeGeneric(mergedBatch);
				} catch (Exception e) {
					BatchDialog.log.error("Cannot remove batch", e);
				}
			}
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button closeButton = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		closeButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// The finally block closes the dialog even on the error paths that return early;
				// the return code is set to OK only when the merge succeeds or is skipped.
				try {
					if (BatchDialog.this.mergeOnOKButton) {
						BatchDialog.this.controller.getGenericDao().merge(
								getBatch().get());
					}
					setReturnCode(OK);
				} catch (RollbackException ex) {
					BatchDialog.this.controller.getErrorMessageHandler()
							.handleRollbackException(ex);
					return;
				} catch (Exception e) {
					BatchDialog.this.controller.getErrorMessageHandler()
							.handleDefault(e);
					return;
				} finally {
					close();
				}
			}
		});
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// With a title T, msgId "M1" and description "Rent", the shell reads "T M1 - Rent"; if the
		// holder holds null, the default shell text is kept.
		if (getBatch().get() != null) {
			shell.setText(getTitle() + " " + getBatch().get().getMsgId() + " - "
					+ getBatch().get().getDescription());
		}
	}

	private String getTitle() {
		String title = Messages.BatchDialog_noTitle;
		// Any element class other than the two handled ones falls back to the no-title message.
		if (this.elementTypeClass.equals(CreditTransferInitiation.class)) {
			title = Messages.CreditTransferBatchDialog_title_text;
		} else if (this.elementTypeClass.equals(DirectDebitInitiation.class)) {
			title = Messages.DirectDebitBatchDialog_title_text;
		}
		return title;

	}

	public Controller getController() {
		return this.controller;
	}

	public void setController(Controller controller) {
		this.controller = controller;
	}

	public AtomicReference<BatchType> getBatch() {
		return this.batch;
	}

	public void setBatch(AtomicReference<BatchType> batch) {
		this.batch = batch;
	}

	public void setAutoDeleteBatchIfEmpty(boolean autoDeleteBatchIfEmpty) {
		this.autoDeleteBatchIfEmpty = autoDeleteBatchIfEmpty;
	}

	@Override
	protected InitialSizeStrategy getInitialSizeStrategy() {
		return InitialSizeStrategy.NONE;
	}

}

package com.zennofen.ui;

import jakarta.persistence.RollbackException;

import java.lang.reflect.InvocationTargetException;

/** Tells the user about errors: failed saves, removals, imports and exports, and unexpected exceptions. */
public interface ErrorMessageHandler {
	void handleDefault(Exception e);

	void handleUnhandled(Throwable e);

	void handleRollbackException(RollbackException e);

	void handleRollbackException_remove(RollbackException e);

	void handleRollbackException_RemoveCreditorID(RollbackException e);

	void handleImportException(Exception e);

	void handleInvocationTargetException(InvocationTargetException e);

	void showRemoveError();

	void showAddError();

	void showExcelError();

	void showCSVError();

	void showExportError();

	/** @param errorRow the row of the file where the import failed, or null */
	void showImportError(Integer errorRow);
}

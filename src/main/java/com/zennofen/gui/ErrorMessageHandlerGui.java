/*
 * Turns application errors into modal error dialogs with localized titles and texts, none of them
 * attached to a parent shell. Persistence failures are unwrapped in steps, from a
 * RollbackException to its DatabaseException cause and then to the SQL exception inside it, and
 * the innermost type picks the message. Anything unmatched falls through handleDefault to
 * handleUnhandled. handleUnhandled is the only method here that prints a stack trace and posts its
 * dialog through Display.syncExec.
 */
package com.zennofen.gui;

import com.google.inject.Singleton;
import com.zennofen.ui.ErrorMessageHandler;

import jakarta.persistence.RollbackException;
import jakarta.xml.bind.JAXBException;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLSyntaxErrorException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.swt.widgets.Display;

/**
 * Guice hands out one shared instance, and the class keeps no state.
 */
@Singleton
public class ErrorMessageHandlerGui implements ErrorMessageHandler {
	public void showModelVersionError() {
		MessageDialog.openError(null, 
				Messages.App_startup_incorrectModel_title, 
				Messages.App_startup_incorrectModel_text);
	}
	
	public void showStartupError(String msg) {
		MessageDialog.openError(null, 
				Messages.ErrorMessageHandlerGui_cannotStart, msg);
	}

	/**
	 * Removal variant: a cause that is an integrity-constraint violation gets the remove-error
	 * message, and any other cause sends the DatabaseException itself to handleDefault.
	 */
	public void handleDatabaseException_remove(DatabaseException e) {
		Throwable cause = e.getCause();
		if (cause instanceof SQLIntegrityConstraintViolationException) {
			MessageDialog.openError(null, 
					Messages.ErrorMessageHandlerGui_itemRemoveError_title, 
					Messages.ErrorMessageHandlerGui_itemRemoveError_text);
		} else {
			this.handleDefault(e);
		}
	}

	/**
	 * Save variant: constraint violations get the save-error message and SQL syntax errors the
	 * database-problem message. Any other cause, including none, falls to handleDefault.
	 */
	public void handleDatabaseException(DatabaseException e) {
		Throwable cause = e.getCause();
		if (cause instanceof SQLIntegrityConstraintViolationException) {
			MessageDialog.openError(null, 
					Messages.ErrorMessageHandlerGui_dataSaveError_title, 
					Messages.ErrorMessageHandlerGui_dataSaveError_text);
		}
		else if (cause instanceof SQLSyntaxErrorException) {
			MessageDialog.openError(null, 
					Messages.ErrorMessageHandlerGui_databaseProblem_title, 
					Messages.ErrorMessageHandlerGui_databaseProblem_text);
		}
		else {
			this.handleDefault(e);
		}
	}
	
	/**
	 * Every Exception takes the same path as an unknown Throwable.
	 */
	@Override
	public void handleDefault(Exception e) {
		handleUnhandled(e);
	}

	@Override
	public void handleUnhandled(Throwable e) {
		e.printStackTrace();
		// syncExec makes the caller wait until the dialog has run on the UI thread, so this method
		// can also be called from a worker thread.
		Display.getDefault().syncExec( () -> 
			MessageDialog.openError(null, 
				Messages.ErrorMessageHandlerGui_unhandledError_title, 
				Messages.ErrorMessageHandlerGui_unhandledError_text));
	}

	@Override
	public void handleRollbackException_remove(RollbackException e) {
		Throwable cause = e.getCause();
		if (cause == null) {
			MessageDialog.openError(null, 
					Messages.ErrorMessageHandlerGui_dataSaveError_title, 
					Messages.ErrorMessageHandlerGui_dataSaveError_text);
			return;
		}
		if (cause instanceof DatabaseException) {
			this.handleDatabaseException_remove( (DatabaseException) cause);
		} else {
			this.handleUnhandled(cause);
		}
	}

	@Override
	public void handleRollbackException(RollbackException e) {
		Throwable cause = e.getCause();
		if (cause == null) {
			MessageDialog.openError(null, 
					Messages.ErrorMessageHandlerGui_dataSaveError_title, 
					Messages.ErrorMessageHandlerGui_dataSaveError_text);
			return;
		}
		if (cause instanceof DatabaseException) {
			this.handleDatabaseException( (DatabaseException) cause);
		} else {
			this.handleUnhandled(cause);
		}
	}

	@Override
	public void handleImportException(Exception e) {
		MessageDialog.openError(null, 
				Messages.ErrorMessageHandlerGui_importError_title, 
				Messages.ErrorMessageHandlerGui_importError_text);
	}

	@Override
	public void handleRollbackException_RemoveCreditorID(RollbackException e) {
		Throwable cause = e.getCause();
		if (cause == null) {
			this.handleDefault(e);
			return;
		}
		if (cause instanceof DatabaseException) {
			MessageDialog.openError(null, 
					Messages.ErrorMessageHandlerGui_removeCreditorIDError_title, 
					Messages.ErrorMessageHandlerGui_removeCreditorIDError_text);
			return;
		} else {
			this.handleDefault(e);
		}
	}

	@Override
	public void handleInvocationTargetException(InvocationTargetException e) {
		Throwable throwable = e.getTargetException();
		if (throwable instanceof RollbackException) {
			this.handleRollbackException((RollbackException) throwable);
			return;
		}
		this.handleUnhandled(throwable);
	}

	public void handleJAXBException(JAXBException e) {
		MessageDialog.openError(null, 
				Messages.ErrorMessageHandlerGui_invalidXML_title, 
				Messages.ErrorMessageHandlerGui_invalidXML_text);
	}

	@Override
	public void showRemoveError() {
		MessageDialog.openError(null, 
				Messages.ErrorMessageHandlerGui_itemRemoveError2_title, 
				Messages.ErrorMessageHandlerGui_itemRemoveError2_text);
	}

	@Override
	public void showAddError() {
		MessageDialog.openError(null, 
				Messages.ErrorMessageHandlerGui_itemAddError_title, 
				Messages.ErrorMessageHandlerGui_itemAddError_text);
	}

	@Override
	public void showExcelError() {
		MessageDialog.openError(null, 
				Messages.ErrorMessageHandlerGui_invalidExcel_title, 
				Messages.ErrorMessageHandlerGui_invalidExcel_text);
	}

	@Override
	public void showCSVError() {
		MessageDialog.openError(null, 
				Messages.ErrorMessageHandlerGui_invalidCSV_title, 
				Messages.ErrorMessageHandlerGui_invalidCSV_text);
	}

	public void showLicenseError() {
		MessageDialog.openError(null, 
				Messages.ErrorMessageHandlerGui_invalidLicense_title, 
				Messages.ErrorMessageHandlerGui_invalidLicense_text);
	}

	@Override
	public void showExportError() {
		MessageDialog.openError(null, 
				Messages.ErrorMessageHandlerGui_exportError_title, 
				Messages.ErrorMessageHandlerGui_exportError_text);
	}

	@Override
	public void showImportError(Integer errorRow) {
		String extraText = "";
		if (null != errorRow) {
			extraText = " "+NLS.bind(Messages.ErrorMessageHandlerGui_errorAtLine, errorRow.toString());
		}
		MessageDialog.openError(null, 
				Messages.ErrorMessageHandlerGui_importError2_title, 
				Messages.ErrorMessageHandlerGui_importError2_text+extraText);
	}
	

}

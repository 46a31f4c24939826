/*
 * Wraps an SWT FileDialog so callers configure and read it as usual, but when Controller reports
 * test mode, open() shows a JFace InputDialog asking for a typed path instead of the native
 * dialog. The filter, title, file name and overwrite setters always go to the wrapped FileDialog.
 * In test mode the typed path is kept in selectedFile, and getFileNames and getFilterPath split it
 * into file name and parent directory, so callers get the same shape of result as from the native
 * dialog. Callers must call open() before reading those results.
 */
package com.zennofen.gui;

import com.zennofen.controller.Controller;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Helper class needed for the Gui tests. When running the Controller in Test
 * mode, this class will open an InputDialog asking for a file path.
 * 
 */
public class FileDialogDelegator {

    public static final String TEST_DIALOG_TITLE = "InputDialog";
    public static final String TEST_INPUT_PROMPT = "Please enter the file path";
    private Shell           shell;
    private FileDialog      dialog;
    /**
     * Set only in test mode, when the input dialog is confirmed with OK.
     */
    private String          selectedFile;

    public FileDialogDelegator(Shell parent) {
        super();
        shell = parent;
        dialog = new FileDialog(parent);
    }

    public FileDialogDelegator(Shell parent, int style) {
        super();
        shell = parent;
        dialog = new FileDialog(parent, style);
    }

    public void setFilterNames(String[] names) {
        dialog.setFilterNames(names);
    }

    public void setFilterExtensions(String [] extensions) {
        dialog.setFilterExtensions(extensions);
    }

    public void setFilterPath(String path) {
        dialog.setFilterPath(path);
    }

    public String open() {
        if (Controller.isInTestMode()) {
            // The file name preset on the native dialog becomes the input's initial text; the null
            // argument means no input validator.
            InputDialog inputDialog = new InputDialog(shell, TEST_DIALOG_TITLE,
                    TEST_INPUT_PROMPT, dialog.getFileName(), null);
            if (inputDialog.open() == Window.OK) {
                selectedFile = inputDialog.getValue();
                return selectedFile;
            } else {
                return null;
            }
        } else {
            return dialog.open();
        }
    }

    public void setText(String text) {
        dialog.setText(text);
    }

    public void setFileName(String defaultFileName) {
        dialog.setFileName(defaultFileName);
    }

    public void setOverwrite(boolean overwrite) {
        dialog.setOverwrite(overwrite);
    }

    public String[] getFileNames() {
        if (!Controller.isInTestMode()) {
            return dialog.getFileNames();
        } else {
            if (selectedFile == null) {
                return new String[0];
            } else {
                Path p = Paths.get(this.selectedFile);
                // Only the last path element is returned, e.g. "/tmp/data.csv" gives {"data.csv"}.
                return new String[] { p.getFileName().toString() };
            }
        }
    }

    public String getFilterPath() {
        if (!Controller.isInTestMode()) {
            return dialog.getFilterPath();
        } else {
            if (selectedFile == null) {
                return "";
            } else {
                Path p = Paths.get(this.selectedFile);
                // A bare name has no parent, so "data.csv" gives "" while "/tmp/data.csv" gives
                // "/tmp".
                if (p == null || p.getParent() == null) {
                    return "";
                } else {
                    return p.getParent().toString();
                }
            }
        }
    }
}

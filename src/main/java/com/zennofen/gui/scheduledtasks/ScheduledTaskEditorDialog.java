/*
 * Editor dialog for scheduled tasks and task templates that keeps reopening until the edited
 * object passes ScheduledTaskValidator or the user cancels.
 */
package com.zennofen.gui.scheduledtasks;

import com.zennofen.controller.Controller;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.IScheduledTask;
import com.zennofen.gui.Messages;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.validation.ScheduledTaskValidator;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ScheduledTaskEditorDialog<T extends AbstractModelObject & IScheduledTask> extends DomainObjectEditorDialog<T> {

    public ScheduledTaskEditorDialog(final Shell parentShell, final int style, final T obj, final Controller controller,
            final Set<String> domainObjectEditorReadOnlyProperties) {
        super(parentShell, style, obj, controller, domainObjectEditorReadOnlyProperties);
    }

    /**
     * Each OK press runs a fresh validator on the edited object; on failure the message is shown
     * and the dialog reopens with the same values. The result is OK only for a valid object,
     * otherwise the code the user closed with.
     */
    @Override
    public int open() {
        int returnCode;
        while ((returnCode = super.open()) == Window.OK) {
            final ScheduledTaskValidator validator = new ScheduledTaskValidator();
            final IStatus status = validator.validate(getObject());
            if (status.isOK()) {
                break;
            } else {
                MessageDialog.openError(getShell(), Messages.ScheduledTaskComposite_validationError, status.getMessage());
            }
        }
        return returnCode;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        final Control control = super.createDialogArea(parent);
        // Tags the shell with the class name under the SWTBot widget key so UI tests can find this
        // dialog.
        parent.getShell().setData("org.eclipse.swtbot.widget.key", ScheduledTaskEditorDialog.class.getCanonicalName());

        return control;
    }

}

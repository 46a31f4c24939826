/*
 * Opens a wizard in a resizable, maximisable dialog whose first size is the wizard's preferred
 * size clipped to the client area of its monitor.
 */
package com.zennofen.gui.startup;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * A resizable wizard dialog that opens no larger than the monitor's client area.
 */
public class CustomWizardDialog extends WizardDialog {

	public CustomWizardDialog(final Shell parentShell, final IWizard wizard) {
		super(parentShell, wizard);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	@Override
	protected Point getInitialSize() {
		final Rectangle area = getShell().getMonitor().getClientArea();
		final Point size = super.getInitialSize();
		// Each side is clipped on its own, e.g. 1200x900 preferred on a 1280x800 area gives
		// 1200x800.
		return new Point(Math.min(size.x, area.width), Math.min(size.y, area.height));
	}
}

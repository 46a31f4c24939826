package com.zennofen.gui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Shell;

/**
 * A resizable dialog that opens packed to its contents, but no larger than the monitor's client area.
 */
public abstract class AutoPackingDialog extends Dialog {

	/** How the dialog chooses its size when it opens */
	public enum InitialSizeStrategy {
		/** the preferred size of the contents, within the monitor's client area */
		PACK,
		/** not packed: the monitor's client area */
		NONE
	}

	protected AutoPackingDialog(final Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/** Layout data that fills the parent both ways */
	public static GridData getDefaultGridData() {
		return new GridData(SWT.FILL, SWT.FILL, true, true);
	}

	protected InitialSizeStrategy getInitialSizeStrategy() {
		return InitialSizeStrategy.PACK;
	}

	@Override
	protected Point getInitialSize() {
		final Rectangle area = getShell().getMonitor().getClientArea();
		if (getInitialSizeStrategy() == InitialSizeStrategy.NONE) {
			return new Point(area.width, area.height);
		}
		final Point size = super.getInitialSize();
		return new Point(Math.min(size.x, area.width), Math.min(size.y, area.height));
	}
}

package com.zennofen.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Control;

/** Bold variants of SWT fonts. */
public final class FontUtils {
	private FontUtils() {
	}

	public static FontData[] getBoldFontData(FontData[] fontData) {
		FontData[] bold = new FontData[fontData.length];
		for (int i = 0; i < fontData.length; i++)
			bold[i] = new FontData(fontData[i].getName(), fontData[i].getHeight(), fontData[i].getStyle() | SWT.BOLD);
		return bold;
	}

	/** Gives the control a bold version of its font, disposed with the control. */
	public static void setBoldFont(Control control) {
		Font bold = new Font(control.getDisplay(), getBoldFontData(control.getFont().getFontData()));
		control.setFont(bold);
		control.addDisposeListener(e -> bold.dispose());
	}
}

/*
 * A borderless two-column grid composite that stretches across its parent horizontally and holds
 * large bold heading labels added through addLabel.
 */
package com.zennofen.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public final class FormHeader extends Composite {
    public FormHeader(Composite parent, int style) {
        super(parent, style);

        GridLayout formHeaderLayout = new GridLayout(2, false);
        formHeaderLayout.marginHeight = 0;
        formHeaderLayout.marginWidth = 0;
        setLayout(formHeaderLayout);

        GridData layoutData = new GridData(SWT.FILL, SWT.NONE, true, false);
        setLayoutData(layoutData);
    }

    public void addLabel(String text) {
        Label label = new Label(this, SWT.NONE);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
        label.setText(text);

        // The label's default font data is copied and each entry is changed to 16 point bold, so a
        // new Font must be created from it.
        FontData[] fontData = label.getFont().getFontData();
        for (FontData f : fontData) {
            f.setHeight(16);
            f.setStyle(SWT.BOLD);
        }
        final Font font = new Font(getDisplay(), fontData);
        label.setFont(font);

        final Color fontColor = new Color(getDisplay(), 38, 38, 38);
        label.setForeground(fontColor);

        // The Font and Color made here are operating-system resources owned by this label, so they
        // are freed when the label is disposed.
        label.addDisposeListener(e -> {
            font.dispose();
            fontColor.dispose();
        });
    }

    /**
     * Left empty so this Composite subclass is allowed; SWT's default check throws when widgets
     * are subclassed outside its own packages.
     */
    @Override
    protected void checkSubclass() {

    }
}

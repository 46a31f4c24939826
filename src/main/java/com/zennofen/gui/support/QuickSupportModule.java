package com.zennofen.gui.support;

import com.google.inject.AbstractModule;

import org.eclipse.swt.SWT;

/**
 * Based on current platform, binds proper implementation of QuickSupport interface
 */
public class QuickSupportModule extends AbstractModule {
    @Override
    protected void configure() {
        // "win32" is SWT's platform name on Windows; every other platform gets the unsupported
        // base implementation.
        if (SWT.getPlatform().equals("win32"))
            bind(QuickSupport.class).to(QuickSupportWin32.class);
        else
            bind(QuickSupport.class).to(QuickSupportBase.class);
    }
}

/*
 * Guice module that binds the splash interface to the SWT splash window.
 */
package com.zennofen.gui;

import com.google.inject.AbstractModule;
import com.zennofen.ui.ZennoFenSplash;

public class SplashModule extends AbstractModule {
	@Override
	protected void configure() {
		bind(ZennoFenSplash.class).to(SplashWindow.class);
	}
}

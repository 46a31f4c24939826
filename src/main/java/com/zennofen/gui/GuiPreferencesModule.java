/*
 * Guice module that binds the preferences directory under the PreferencesDir qualifier, and binds
 * the GuiPreferencesManager interface to the implementation class chosen by whoever builds the
 * module. The implementation can ask for the directory by annotating a File with @PreferencesDir.
 */
package com.zennofen.gui;

import com.google.inject.AbstractModule;
import com.google.inject.BindingAnnotation;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds the {@link GuiPreferencesManager} and the directory it keeps the preferences in.
 */
public class GuiPreferencesModule extends AbstractModule {

	/** The directory of the GUI preferences */
	@BindingAnnotation
	@Target({ ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface PreferencesDir {
	}

	private final File preferencesDir;
	private final Class<? extends GuiPreferencesManager> implementation;

	public GuiPreferencesModule(final File preferencesDir, final Class<? extends GuiPreferencesManager> implementation) {
		this.preferencesDir = preferencesDir;
		this.implementation = implementation;
	}

	@Override
	protected void configure() {
		bind(File.class).annotatedWith(PreferencesDir.class).toInstance(preferencesDir);
		// A linked binding: Guice constructs the implementation class and injects its
		// dependencies.
		bind(GuiPreferencesManager.class).to(implementation);
	}
}

package com.zennofen.plugin;

import com.google.inject.Module;

/**
 * What an OSGi plug-in registers as a service: the Guice module that it adds to the program's injector
 * (overriding the {@link com.zennofen.modules.CustomizationModule}).
 */
public interface Plugin {

	/** @return the plug-in's module; null for none */
	Module getModule();
}

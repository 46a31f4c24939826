package com.zennofen.plugin;

import com.zennofen.validation.OwnBankAccountIbanValidatorEmptyOk;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** The activator of the test plug-in bundle: registers a plug-in that overrides an IBAN validator */
public class TestPluginActivator implements BundleActivator {

	public static class CustomIbanValidator extends OwnBankAccountIbanValidatorEmptyOk {
	}

	@Override
	public void start(BundleContext context) {
		// The plug-in's module binds the base validator type to the empty subclass, so every
		// injection of the base type yields the subclass instead.
		Plugin plugin = () -> binder -> binder.bind(OwnBankAccountIbanValidatorEmptyOk.class).to(CustomIbanValidator.class);
		context.registerService(Plugin.class, plugin, null);
	}

	@Override
	public void stop(BundleContext context) {
	}
}

/*
 * Builds two OSGi bundle jars in a temporary directory and loads them through the OsgiContainer
 * singleton. The good bundle has an activator that registers a Plugin service; the broken bundle
 * names an activator class that it does not contain. The test expects the broken jar to be
 * reported back, and the good plug-in's Guice module to override one validator binding when placed
 * over CustomizationModule. A validator the plug-in does not bind keeps its own class.
 */
package com.zennofen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.Guice;
import com.google.inject.util.Modules;
import com.zennofen.domain.License;
import com.zennofen.license.AbstractFeatureModule;
import com.zennofen.license.FeatureManager;
import com.zennofen.modules.CustomizationModule;
import com.zennofen.validation.BicValidator;
import com.zennofen.validation.IbanValidator;
import com.zennofen.validation.OwnBankAccountBicValidator;
import com.zennofen.validation.OwnBankAccountIbanValidatorEmptyOk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The container is stopped in a finally block, so the framework does not keep running after a
 * failed assertion.
 */
class OsgiContainerTest {

	/**
	 * JUnit creates this directory for each test and deletes it afterwards; the bundle jars are
	 * written there.
	 */
	@TempDir
	Path plugins;

	/**
	 * Writes name.jar with an OSGi manifest (symbolic name test.name, version 1.0.0, the given
	 * activator), then copies each given class's bytecode into it from the test class path.
	 * Packages from the application are not bundled, so the good bundle relies on them being
	 * visible through the framework.
	 */
	private void bundle(String name, String activator, Class<?>... classes) throws IOException {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", "test." + name);
		attributes.putValue("Bundle-Version", "1.0.0");
		attributes.putValue("Bundle-Activator", activator);
		try (OutputStream out = Files.newOutputStream(plugins.resolve(name + ".jar"));
				JarOutputStream jar = new JarOutputStream(out, manifest)) {
			for (Class<?> clazz : classes) {
				// A class's resource name is its binary name with dots turned into slashes, e.g.
				// com/zennofen/plugin/TestPluginActivator.class; nested classes keep their $ in
				// getName().
				String entry = clazz.getName().replace('.', '/') + ".class";
				jar.putNextEntry(new JarEntry(entry));
				try (InputStream in = clazz.getClassLoader().getResourceAsStream(entry)) {
					in.transferTo(jar);
				}
			}
		}
	}

	@Test
	void pluginModuleReachesTheInjectorAndBrokenBundleIsNotLoaded() throws Exception {
		bundle("good", TestPluginActivator.class.getName(), TestPluginActivator.class,
				TestPluginActivator.CustomIbanValidator.class);
		// No classes are added, so the named activator cannot be loaded when the bundle starts.
		bundle("broken", "com.zennofen.plugin.NoSuchActivator");
		OsgiContainer container = OsgiContainer.getInstance();
		try {
			// loadPlugins returns the names of the jars it could not load; only the broken one is
			// expected, so the good bundle started.
			assertEquals(List.of("broken.jar"), container.loadPlugins(plugins.toFile(), new License(), false));
			BundleContext context = container.getFramework().getBundleContext();
			// Takes the first registered Plugin service; only the good bundle registers one.
			ServiceReference<Plugin> ref = context.getServiceReferences(Plugin.class, null).iterator().next();
			// Modules.override lets the plug-in's bindings replace those of CustomizationModule
			// within this injector only.
			FeatureManager features = Guice.createInjector(AbstractFeatureModule.of(new License()),
					Modules.override(new CustomizationModule()).with(context.getService(ref).getModule()))
					.getInstance(FeatureManager.class);
			// The plug-in binds OwnBankAccountIbanValidatorEmptyOk to its subclass, so the feature
			// manager returns that subclass.
			assertEquals(TestPluginActivator.CustomIbanValidator.class,
					features.<IbanValidator>overrideValidator(OwnBankAccountIbanValidatorEmptyOk.class));
			// No plug-in binding exists for the BIC validator, so the class asked for comes back
			// unchanged.
			assertEquals(OwnBankAccountBicValidator.class,
					features.<BicValidator>overrideValidator(OwnBankAccountBicValidator.class));
		} finally {
			container.stop();
		}
	}
}

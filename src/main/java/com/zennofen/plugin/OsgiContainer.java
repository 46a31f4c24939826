package com.zennofen.plugin;

import com.google.inject.Injector;
import com.zennofen.domain.License;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;

import javax.naming.OperationNotSupportedException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OSGi framework (Equinox) that runs the plug-ins: the bundles (jar files) in the plug-ins folder.
 * Bundles see the program's classes (boot delegation to the application class loader); the container
 * registers the licence and, once built, the program's injector as services for them, and tells them in
 * the framework property {@value #SERVER_MODE_PROPERTY} whether the program runs as the server.
 */
public final class OsgiContainer {

	public static final String SERVER_MODE_PROPERTY = "com.zennofen.serverMode";

	private static final long STOP_TIMEOUT_MILLIS = 30_000;

	private static final Logger log = LoggerFactory.getLogger(OsgiContainer.class);

	private static OsgiContainer instance;

	private Framework framework;

	private OsgiContainer() {
	}

	public static synchronized OsgiContainer getInstance() {
		if (null == instance) {
			instance = new OsgiContainer();
		}
		return instance;
	}

	/**
	 * Starts the framework (its storage in the folder's subfolder .osgi) and installs and starts every
	 * bundle in the folder; a bundle that fails is uninstalled.
	 *
	 * @return the file names of the bundles that could not be loaded
	 * @throws BundleException                if the framework cannot start
	 * @throws OperationNotSupportedException if there is no OSGi framework on the class path
	 */
	public synchronized List<String> loadPlugins(final File dir, final License license, final boolean serverMode)
			throws BundleException, OperationNotSupportedException {
		if (null == framework) {
			final FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class).findFirst()
					.orElseThrow(() -> new OperationNotSupportedException("No OSGi framework factory"));
			final Map<String, String> config = new HashMap<>();
			config.put(Constants.FRAMEWORK_STORAGE, new File(dir, ".osgi").getAbsolutePath());
			config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
			config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
			config.put("osgi.parentClassloader", "app");
			config.put(SERVER_MODE_PROPERTY, Boolean.toString(serverMode));
			framework = factory.newFramework(config);
			framework.start();
		}
		if (null != license) {
			framework.getBundleContext().registerService(License.class, license, null);
		}
		final List<String> notLoaded = new ArrayList<>();
		final File[] jars = Objects.requireNonNullElse(dir.listFiles((d, name) -> name.endsWith(".jar")), new File[0]);
		Arrays.sort(jars);
		for (File jar : jars) {
			Bundle bundle = null;
			try {
				bundle = framework.getBundleContext().installBundle(jar.toURI().toString());
				bundle.start();
				log.info("Plug-in {} loaded", jar.getName());
			} catch (BundleException | RuntimeException e) {
				log.error("Plug-in " + jar.getName() + " cannot be loaded", e);
				notLoaded.add(jar.getName());
				if (null != bundle) {
					try {
						bundle.uninstall();
					} catch (BundleException ignored) {
					}
				}
			}
		}
		return notLoaded;
	}

	public Framework getFramework() {
		return framework;
	}

	/** Registers the program's injector as a service for the plug-ins */
	public void setInjector(final Injector injector) {
		framework.getBundleContext().registerService(Injector.class, injector, null);
	}

	/** Stops the framework and its bundles */
	public synchronized void stop() throws BundleException, InterruptedException {
		if (null != framework) {
			framework.stop();
			framework.waitForStop(STOP_TIMEOUT_MILLIS);
			framework = null;
		}
	}
}

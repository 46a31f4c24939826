package com.zennofen.license;

import com.google.inject.AbstractModule;
import com.zennofen.domain.License;

/**
 * The Guice module that binds the {@link FeatureManager} of a licence: the feature set of its product
 * and its features, one instance for the injector. {@link LicenseManager#getFeatureModule(License)}
 * gives the one of the installed licence.
 */
public abstract class AbstractFeatureModule extends AbstractModule {

	private final License license;

	protected AbstractFeatureModule(final License license) {
		this.license = license;
	}

	/**
	 * The feature module of the licence's product and features, as the licence says, without verifying
	 * it: the program itself takes only verified licences here ({@link LicenseManager#getFeatureModule}).
	 */
	public static AbstractFeatureModule of(final License license) {
		return new AbstractFeatureModule(license) {
		};
	}

	@Override
	protected void configure() {
		bind(FeatureManager.class).toInstance(new FeatureManager(license));
	}
}

package com.zennofen.license.update;

import com.google.inject.AbstractModule;

/**
 * Binds the {@link URLFactory} to the base address in the system property {@value #PROPERTY}, by
 * default {@value #DEFAULT_BASE_URL} (this machine: the maker's servers are not to be reached).
 */
public class URLFactoryModule extends AbstractModule {

	public static final String PROPERTY = "com.zennofen.serviceUrl";

	public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8089/zennofen/";

	/** The URL factory that the setting names */
	public static URLFactory getURLFactory() {
		return new URLFactory(System.getProperty(PROPERTY, DEFAULT_BASE_URL));
	}

	@Override
	protected void configure() {
		bind(URLFactory.class).toInstance(getURLFactory());
	}
}

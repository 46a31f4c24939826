package com.zennofen.controller;

import com.google.inject.Inject;
import com.google.inject.persist.PersistService;

/**
 * Starts the JPA persistence service of an injector when the injector creates it.
 */
public class Initializer {

	private final PersistService persistService;

	@Inject
	Initializer(final PersistService persistService) {
		this.persistService = persistService;
		persistService.start();
	}

	public void stop() {
		persistService.stop();
	}
}

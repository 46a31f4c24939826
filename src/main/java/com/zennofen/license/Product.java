package com.zennofen.license;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The editions of ZENNOFEN that a licence can be for; without a valid licence the program runs as
 * {@link #DEMO}. An Ultimate edition has the advanced features (the older national file formats,
 * scheduled tasks, ...); a demo edition has the demo limits.
 */
public enum Product {
	DEMO(false, true),
	ULTIMATE(true, false),
	ULTIMATE_DEMO(true, true);

	private final boolean ultimate;

	private final boolean demo;

	Product(final boolean ultimate, final boolean demo) {
		this.ultimate = ultimate;
		this.demo = demo;
	}

	public boolean isUltimate() {
		return ultimate;
	}

	public boolean isDemo() {
		return demo;
	}

	/** The name shown to the user, e.g. "ZENNOFEN Ultimate Demo" */
	public String getProductName() {
		return "ZENNOFEN " + Arrays.stream(name().split("_"))
				.map(w -> w.charAt(0) + w.substring(1).toLowerCase()).collect(Collectors.joining(" "));
	}
}

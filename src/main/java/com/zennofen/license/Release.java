package com.zennofen.license;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * The releases of ZENNOFEN, newest (the running one) first. A licence may run a release whose date is
 * not after the end of its support.
 */
public final class Release {

	private static final Release[] RELEASES = { new Release("1.0.0", LocalDate.of(2026, 12, 10)) };

	public final String version;

	public final Date releaseDate;

	private Release(final String version, final LocalDate releaseDate) {
		this.version = version;
		this.releaseDate = Date.from(releaseDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	public static Release[] getReleases() {
		return RELEASES.clone();
	}
}

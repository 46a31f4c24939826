package com.zennofen.license;

/** Helpers for licences and versions. */
public final class LicenseUtils {

	private LicenseUtils() {
	}

	/**
	 * A version ("3.12.1", "1.0.0-SNAPSHOT") as a number that orders like the versions: each numeric part
	 * is a thousandth of the one before (3.012001); a part that is not a number ends it.
	 *
	 * @return 0 for a null or empty version
	 */
	public static double getVersionAsDouble(final String version) {
		double value = 0;
		double scale = 1;
		for (final String part : (null == version ? "" : version.trim()).split("\\.")) {
			final String digits = part.replaceFirst("^(\\d*).*", "$1");
			if (digits.isEmpty()) {
				break;
			}
			value += Double.parseDouble(digits) * scale;
			scale /= 1000;
			if (digits.length() < part.length()) {
				break;
			}
		}
		return value;
	}
}

package com.zennofen.domain;

import java.util.Locale;

/**
 * The languages of the user interface; each constant is named by its ISO 639-1 language code, which
 * is also what zennofen.conf keeps as the language.
 */
public enum UiLanguage {
	en,
	nl,
	de,
	fr;

	/** The language that the user interface runs in now (the default locale's), English if there is none */
	public static UiLanguage getLanguage() {
		final String code = Locale.getDefault().getLanguage();
		for (final UiLanguage language : values()) {
			if (language.name().equals(code)) {
				return language;
			}
		}
		return en;
	}
}

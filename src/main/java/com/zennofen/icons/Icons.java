/*
 * Creates the shared icons on first use of the class, each from a PNG resource in this package, on
 * the default display.
 */
package com.zennofen.icons;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/** The GUI's shared icons, loaded once on the default display from this package's PNG files. */
public final class Icons {
	public static final Image zennofen_icon16 = load("zennofen-icon16.png");
	public static final Image zennofen_icon32 = load("zennofen-icon32.png");
	public static final Image tick16 = load("tick16.png");
	public static final Image cross16 = load("cross16.png");

	private Icons() {
	}

	/**
	 * A read or close failure is rethrown unchecked and, since it is raised during class
	 * initialization, surfaces as ExceptionInInitializerError.
	 */
	private static Image load(String name) {
		try (InputStream in = Icons.class.getResourceAsStream(name)) {
			return new Image(Display.getDefault(), in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

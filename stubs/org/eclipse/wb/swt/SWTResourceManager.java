package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for WindowBuilder's SWTResourceManager (org.eclipse.wb.swt, generated into projects by the WindowBuilder
 * designer and not served as a library): the members the GUI calls. Fonts and class-path images are made once and
 * kept for the life of the program.
 */
public final class SWTResourceManager {
	private static final Map<String, Font> fonts = new HashMap<>();
	private static final Map<String, Image> images = new HashMap<>();

	private SWTResourceManager() {
	}

	public static Font getFont(String name, int height, int style) {
		return fonts.computeIfAbsent(name + '|' + height + '|' + style,
				k -> new Font(Display.getCurrent(), name, height, style));
	}

	/** The image at the class-path resource path, resolved like {@link Class#getResourceAsStream(String)}. */
	public static Image getImage(Class<?> clazz, String path) {
		return images.computeIfAbsent(clazz.getName() + '|' + path, k -> {
			try (InputStream in = clazz.getResourceAsStream(path)) {
				return new Image(Display.getCurrent(), in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}
}

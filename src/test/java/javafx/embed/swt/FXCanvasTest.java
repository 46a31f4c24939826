package javafx.embed.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Runs under a display (xvfb-run): the canvas paints the scene and hands SWT clicks and keys to it. The events go
 * to the canvas's listeners, since XTest button events under Xvfb carry the pointer position (0, 0).
 */
class FXCanvasTest {

	@Test
	void showsSceneAndPassesClicksAndKeys() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		FXCanvas canvas = new FXCanvas(shell, SWT.NONE);
		AtomicInteger actions = new AtomicInteger();
		Button button = new Button("Go to the mandates");
		button.setStyle("-fx-background-color: #2050c0; -fx-text-fill: white;");
		button.setOnAction(e -> actions.incrementAndGet());
		TextField field = new TextField();
		canvas.setScene(new Scene(new VBox(20, button, field)));
		Point size = canvas.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		assertTrue(size.x > 0 && size.y > 0, "the scene's preferred size");
		shell.setSize(400, 200);
		shell.open();

		Bounds bounds = button.localToScene(button.getBoundsInLocal());
		Point center = center(bounds);
		Point padding = new Point((int) bounds.getMinX() + 4, center.y);
		assertTrue(spin(display, () -> isBlue(snapshot(canvas), padding)), "the button's pixels are painted on the canvas");

		click(canvas, center);
		assertTrue(spin(display, () -> actions.get() == 1), "the click fires the button");

		click(canvas, center(field.localToScene(field.getBoundsInLocal())));
		for (char c : "ok".toCharArray())
			for (int type : new int[] { SWT.KeyDown, SWT.KeyUp })
				send(canvas, type, e -> e.keyCode = e.character = c);
		assertTrue(spin(display, () -> "ok".equals(field.getText())), "keys reach the focused text field");
		assertEquals(1, actions.get());
		shell.dispose();
	}

	private static Point center(Bounds bounds) {
		return new Point((int) bounds.getCenterX(), (int) bounds.getCenterY());
	}

	private static boolean isBlue(ImageData image, Point at) {
		RGB rgb = image.palette.getRGB(image.getPixel(at.x, at.y));
		return rgb.blue > 0x90 && rgb.red < 0x60;
	}

	private static ImageData snapshot(FXCanvas canvas) {
		Point size = canvas.getSize();
		Image image = new Image(canvas.getDisplay(), size.x, size.y);
		GC gc = new GC(canvas);
		gc.copyArea(image, 0, 0);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		return data;
	}

	private static void click(FXCanvas canvas, Point at) {
		for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp })
			send(canvas, type, e -> {
				e.x = at.x;
				e.y = at.y;
				e.button = type == SWT.MouseMove ? 0 : 1;
			});
	}

	private static void send(FXCanvas canvas, int type, Consumer<Event> setup) {
		Event event = new Event();
		setup.accept(event);
		canvas.notifyListeners(type, event);
		spin(canvas.getDisplay(), () -> false, 100);
	}

	private static boolean spin(Display display, BooleanSupplier done) {
		return spin(display, done, 10_000);
	}

	private static boolean spin(Display display, BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			if (!display.readAndDispatch())
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
		}
		return true;
	}
}

// Stand-in for javafx.embed.swt.FXCanvas, JavaFX's SWT bridge, which OpenJFX does not publish.
// Written for the program's callers on JavaFX's embedding interfaces (EmbeddedWindow, HostInterface,
// EmbeddedSceneInterface): the scene renders off-screen, its pixels are painted on this canvas, and SWT's
// mouse, wheel, key and focus events are passed in. As with JavaFX's own bridge, the SWT UI thread is the
// JavaFX application thread (glass joins SWT's GTK event loop), so callers build scenes on the SWT thread.
package javafx.embed.swt;

import com.sun.glass.ui.Application;
import com.sun.javafx.cursor.CursorFrame;
import com.sun.javafx.embed.AbstractEvents;
import com.sun.javafx.embed.EmbeddedSceneInterface;
import com.sun.javafx.embed.EmbeddedStageInterface;
import com.sun.javafx.embed.HostInterface;
import com.sun.javafx.stage.EmbeddedWindow;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/** An SWT canvas that shows a JavaFX scene and passes SWT input to it. */
public class FXCanvas extends Canvas {
	private static boolean fxStarted;

	private final Display display;
	private EmbeddedWindow stage;
	private Scene scene;
	private EmbeddedStageInterface stagePeer;
	private EmbeddedSceneInterface scenePeer;
	private int prefWidth = SWT.DEFAULT;
	private int prefHeight = SWT.DEFAULT;
	private int buttons;
	private boolean grabbed;

	public FXCanvas(Composite parent, int style) {
		super(parent, style);
		display = parent.getDisplay();
		startFx(display);
		// This stub registers no MouseHorizontalWheel listener and sets up no drag-and-drop,
		// unlike JavaFX's FXCanvas, which passes horizontal scrolling and drag-and-drop on to the
		// scene.
		int[] types = { SWT.Paint, SWT.Resize, SWT.Move, SWT.FocusIn, SWT.FocusOut, SWT.MouseDown, SWT.MouseUp,
				SWT.MouseMove, SWT.MouseEnter, SWT.MouseExit, SWT.MouseVerticalWheel, SWT.KeyDown, SWT.KeyUp,
				SWT.Traverse, SWT.Dispose };
		for (int type : types)
			addListener(type, this::handle);
	}

	private static void startFx(Display display) {
		if (fxStarted)
			return;
		fxStarted = true;
		System.setProperty("javafx.embed.isEventThread", "true");
		try {
			Field eventProc = Display.class.getDeclaredField("eventProc");
			eventProc.setAccessible(true);
			Map<Object, Object> details = new HashMap<>();
			details.put("javafx.embed.eventProc", eventProc.getLong(display));
			Application.setDeviceDetails(details);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("SWT display has no GTK event procedure", e);
		}
		Platform.setImplicitExit(false);
		Platform.startup(() -> {
		});
	}

	public Scene getScene() {
		return scene;
	}

	public void setScene(Scene scene) {
		this.scene = scene;
		if (stage == null)
			stage = new EmbeddedWindow(new Host());
		stage.setScene(scene);
		stage.show();
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		if (prefWidth == SWT.DEFAULT)
			return super.computeSize(wHint, hHint, changed);
		Rectangle trim = computeTrim(0, 0, wHint == SWT.DEFAULT ? prefWidth : wHint,
				hHint == SWT.DEFAULT ? prefHeight : hHint);
		return new Point(trim.width, trim.height);
	}

	private void handle(Event e) {
		switch (e.type) {
		case SWT.Paint -> paint(e.gc);
		case SWT.Resize, SWT.Move -> sendBounds();
		case SWT.FocusIn -> {
			if (stagePeer != null)
				stagePeer.setFocused(true, AbstractEvents.FOCUSEVENT_ACTIVATED);
		}
		case SWT.FocusOut -> {
			if (stagePeer != null) {
				stagePeer.setFocused(false, AbstractEvents.FOCUSEVENT_DEACTIVATED);
				if (grabbed)
					stagePeer.focusUngrab();
			}
			grabbed = false;
		}
		case SWT.MouseVerticalWheel -> wheel(e);
		case SWT.KeyDown, SWT.KeyUp -> key(e);
		case SWT.Traverse -> {
			if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
				e.doit = false;
		}
		case SWT.Dispose -> {
			if (stage != null)
				stage.hide();
		}
		default -> mouse(e);
		}
	}

	private void sendBounds() {
		Rectangle area = getClientArea();
		if (stagePeer != null) {
			Point location = toDisplay(0, 0);
			stagePeer.setLocation(location.x, location.y);
			stagePeer.setSize(area.width, area.height);
		}
		if (scenePeer != null)
			scenePeer.setSize(area.width, area.height);
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		if (scenePeer == null || area.width <= 0 || area.height <= 0)
			return;
		ByteBuffer argb = ByteBuffer.allocate(area.width * area.height * 4);
		if (!scenePeer.getPixels(argb.asIntBuffer(), area.width, area.height))
			return;
		ImageData data = new ImageData(area.width, area.height, 32, new PaletteData(0xFF0000, 0xFF00, 0xFF), 4,
				argb.array());
		Image image = new Image(display, data);
		gc.drawImage(image, 0, 0);
		image.dispose();
	}

	private void mouse(Event e) {
		if (scenePeer == null)
			return;
		if (e.type == SWT.MouseDown) {
			buttons |= buttonBit(e.button);
			sendBounds();
			setFocus();
		} else if (e.type == SWT.MouseUp)
			buttons &= ~buttonBit(e.button);
		int type = switch (e.type) {
		case SWT.MouseDown -> AbstractEvents.MOUSEEVENT_PRESSED;
		case SWT.MouseUp -> AbstractEvents.MOUSEEVENT_RELEASED;
		case SWT.MouseEnter -> AbstractEvents.MOUSEEVENT_ENTERED;
		case SWT.MouseExit -> AbstractEvents.MOUSEEVENT_EXITED;
		default -> buttons != 0 ? AbstractEvents.MOUSEEVENT_DRAGGED : AbstractEvents.MOUSEEVENT_MOVED;
		};
		int button = e.type == SWT.MouseDown || e.type == SWT.MouseUp ? buttonBit(e.button)
				: Integer.lowestOneBit(buttons);
		Point screen = toDisplay(e.x, e.y);
		scenePeer.mouseEvent(type, button, (buttons & AbstractEvents.MOUSEEVENT_PRIMARY_BUTTON) != 0,
				(buttons & AbstractEvents.MOUSEEVENT_MIDDLE_BUTTON) != 0,
				(buttons & AbstractEvents.MOUSEEVENT_SECONDARY_BUTTON) != 0,
				(buttons & AbstractEvents.MOUSEEVENT_BACK_BUTTON) != 0,
				(buttons & AbstractEvents.MOUSEEVENT_FORWARD_BUTTON) != 0, e.x, e.y, screen.x, screen.y,
				(e.stateMask & SWT.SHIFT) != 0, (e.stateMask & SWT.CTRL) != 0, (e.stateMask & SWT.ALT) != 0,
				(e.stateMask & SWT.COMMAND) != 0, e.type == SWT.MouseDown && e.button == 3);
	}

	private static int buttonBit(int swtButton) {
		return switch (swtButton) {
		case 1 -> AbstractEvents.MOUSEEVENT_PRIMARY_BUTTON;
		case 2 -> AbstractEvents.MOUSEEVENT_MIDDLE_BUTTON;
		case 3 -> AbstractEvents.MOUSEEVENT_SECONDARY_BUTTON;
		case 4 -> AbstractEvents.MOUSEEVENT_BACK_BUTTON;
		case 5 -> AbstractEvents.MOUSEEVENT_FORWARD_BUTTON;
		default -> AbstractEvents.MOUSEEVENT_NONE_BUTTON;
		};
	}

	private void wheel(Event e) {
		if (scenePeer == null)
			return;
		Point screen = toDisplay(e.x, e.y);
		scenePeer.scrollEvent(AbstractEvents.SCROLLEVENT_SCROLL, 0, e.count / 3.0, 0, 0, 40, 40, e.x, e.y,
				screen.x, screen.y, (e.stateMask & SWT.SHIFT) != 0, (e.stateMask & SWT.CTRL) != 0,
				(e.stateMask & SWT.ALT) != 0, (e.stateMask & SWT.COMMAND) != 0, false);
	}

	private void key(Event e) {
		if (scenePeer == null)
			return;
		int modifiers = ((e.stateMask & SWT.SHIFT) != 0 ? AbstractEvents.MODIFIER_SHIFT : 0)
				| ((e.stateMask & SWT.CTRL) != 0 ? AbstractEvents.MODIFIER_CONTROL : 0)
				| ((e.stateMask & SWT.ALT) != 0 ? AbstractEvents.MODIFIER_ALT : 0)
				| ((e.stateMask & SWT.COMMAND) != 0 ? AbstractEvents.MODIFIER_META : 0);
		boolean down = e.type == SWT.KeyDown;
		scenePeer.keyEvent(down ? AbstractEvents.KEYEVENT_PRESSED : AbstractEvents.KEYEVENT_RELEASED,
				keyCode(e.keyCode), new char[0], modifiers);
		if (down && e.character >= ' ' && e.character != SWT.DEL && (e.stateMask & (SWT.CTRL | SWT.ALT)) == 0)
			scenePeer.keyEvent(AbstractEvents.KEYEVENT_TYPED, KeyCode.UNDEFINED.getCode(),
					new char[] { e.character }, modifiers);
	}

	private static int keyCode(int swtKey) {
		if (swtKey >= 'a' && swtKey <= 'z')
			return Character.toUpperCase(swtKey);
		if (swtKey >= '0' && swtKey <= '9')
			return swtKey;
		if (swtKey >= SWT.F1 && swtKey <= SWT.F12)
			return KeyCode.F1.getCode() + swtKey - SWT.F1;
		KeyCode code = switch (swtKey) {
		case SWT.CR, SWT.KEYPAD_CR -> KeyCode.ENTER;
		case SWT.BS -> KeyCode.BACK_SPACE;
		case SWT.TAB -> KeyCode.TAB;
		case SWT.ESC -> KeyCode.ESCAPE;
		case SWT.DEL -> KeyCode.DELETE;
		case ' ' -> KeyCode.SPACE;
		case SWT.ARROW_LEFT -> KeyCode.LEFT;
		case SWT.ARROW_RIGHT -> KeyCode.RIGHT;
		case SWT.ARROW_UP -> KeyCode.UP;
		case SWT.ARROW_DOWN -> KeyCode.DOWN;
		case SWT.PAGE_UP -> KeyCode.PAGE_UP;
		case SWT.PAGE_DOWN -> KeyCode.PAGE_DOWN;
		case SWT.HOME -> KeyCode.HOME;
		case SWT.END -> KeyCode.END;
		case SWT.INSERT -> KeyCode.INSERT;
		case SWT.SHIFT -> KeyCode.SHIFT;
		case SWT.CTRL -> KeyCode.CONTROL;
		case SWT.ALT -> KeyCode.ALT;
		case SWT.COMMAND -> KeyCode.META;
		default -> KeyCode.UNDEFINED;
		};
		return code.getCode();
	}

	private void ui(Runnable task) {
		Runnable live = () -> {
			if (!isDisposed())
				task.run();
		};
		if (display.getThread() == Thread.currentThread())
			live.run();
		else
			display.asyncExec(live);
	}

	private Cursor cursor(CursorFrame frame) {
		return switch (frame.getCursorType()) {
		case HAND, OPEN_HAND, CLOSED_HAND -> display.getSystemCursor(SWT.CURSOR_HAND);
		case TEXT -> display.getSystemCursor(SWT.CURSOR_IBEAM);
		case WAIT -> display.getSystemCursor(SWT.CURSOR_WAIT);
		case CROSSHAIR -> display.getSystemCursor(SWT.CURSOR_CROSS);
		// In this stub, cursor types other than these give null, which is the SWT default cursor.
		// JavaFX's FXCanvas also maps resize, move and other cursors.
		default -> null;
		};
	}

	/** The canvas's side of the embedding: JavaFX calls it to repaint, size, focus and set the cursor. */
	private final class Host implements HostInterface {
		@Override
		public void setEmbeddedStage(EmbeddedStageInterface embeddedStage) {
			stagePeer = embeddedStage;
			if (embeddedStage != null)
				ui(() -> {
					sendBounds();
					if (isFocusControl())
						embeddedStage.setFocused(true, AbstractEvents.FOCUSEVENT_ACTIVATED);
				});
		}

		@Override
		public void setEmbeddedScene(EmbeddedSceneInterface embeddedScene) {
			scenePeer = embeddedScene;
			if (embeddedScene != null) {
				// This stub fixes the scale at 1, unlike JavaFX's FXCanvas, which takes the scale
				// from the SWT display's zoom, so on a scaled display the scene here renders at
				// one pixel per SWT pixel.
				embeddedScene.setPixelScaleFactors(1, 1);
				ui(() -> sendBounds());
			}
		}

		@Override
		public boolean requestFocus() {
			ui(() -> setFocus());
			return true;
		}

		@Override
		public boolean traverseFocusOut(boolean forward) {
			ui(() -> traverse(forward ? SWT.TRAVERSE_TAB_NEXT : SWT.TRAVERSE_TAB_PREVIOUS));
			return true;
		}

		@Override
		public void repaint() {
			ui(() -> redraw());
		}

		@Override
		public void setPreferredSize(int width, int height) {
			prefWidth = width;
			prefHeight = height;
		}

		@Override
		public void setEnabled(boolean enabled) {
			ui(() -> FXCanvas.this.setEnabled(enabled));
		}

		@Override
		public void setCursor(CursorFrame cursorFrame) {
			ui(() -> FXCanvas.this.setCursor(cursor(cursorFrame)));
		}

		@Override
		public boolean grabFocus() {
			grabbed = true;
			return true;
		}

		@Override
		public void ungrabFocus() {
			grabbed = false;
		}
	}
}

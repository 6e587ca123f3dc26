import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PImage;

// Starts the real sketch in a window, as main does, and drives it with the mouse.
public class cel_sculptpreviewTest {

	static cel_sculptpreview sketch = new cel_sculptpreview();
	static Robot robot;

	@BeforeClass
	public static void start() throws Exception {
		robot = new Robot();
		cel_sculptpreview.runSketch(new String[] { "cel_sculptpreview" }, sketch);
		until(() -> sketch.frameCount >= 5 && sketch.isShowing());
	}

	static void until(BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;) Thread.sleep(20);
	}

	static void frames(int n) throws Exception {
		int end = sketch.frameCount + n;
		until(() -> sketch.frameCount >= end);
	}

	// Moves the mouse to (x, y) on the canvas, until the sketch has it there, and lets draw() take it.
	static Point at(int x, int y) throws Exception {
		until(() -> {
			Point p = sketch.getLocationOnScreen();
			robot.mouseMove(p.x + x, p.y + y);
			robot.delay(50);
			return sketch.mouseX == x && sketch.mouseY == y;
		});
		frames(2);
		Point p = sketch.getLocationOnScreen();
		return new Point(p.x + x, p.y + y);
	}

	static Point click(int x, int y) throws Exception {
		Point p = at(x, y);
		int mode = sketch.renderMode;
		robot.mousePress(InputEvent.BUTTON1_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_MASK);
		until(() -> sketch.renderMode != mode);
		frames(2);
		return p;
	}

	static void assertSculptOf(PImage map) {
		map.loadPixels();
		for (int i = 0; i < 64 * 64; i++) {
			int c = map.pixels[i];
			assertEquals((((c >> 16) & 0xFF) - 128) / 5.5f, sketch.spx[i], 0);
			assertEquals((((c >> 8) & 0xFF) - 128) / 5.5f, sketch.spy[i], 0);
			assertEquals(((c & 0xFF) - 128) / 5.5f, sketch.spz[i], 0);
		}
	}

	@Test
	public void startShowsDefaultMapAsMesh() throws Exception {
		assertSculptOf(sketch.loadImage("data/juicer.jpg"));
		Point centre = at(250, 250);
		assertNotEquals(new Color(0, 0, 50), robot.getPixelColor(centre.x, centre.y));
	}

	@Test
	public void mouseOffCentreSpinsMesh() throws Exception {
		at(250, 250);
		float still = sketch.zangle;
		frames(5);
		assertEquals(still, sketch.zangle, 0);
		at(400, 250);
		float before = sketch.zangle;
		frames(5);
		assertTrue(sketch.zangle > before);
	}

	@Test
	public void clicksCycleRenderMode() throws Exception {
		int first = sketch.renderMode;
		for (int k = 1; k <= 3; k++) {
			Point centre = click(250, 250);
			assertEquals((first + k) % 3, sketch.renderMode);
			if (sketch.renderMode == 1) {
				Color grey = robot.getPixelColor(centre.x, centre.y);
				assertTrue(grey.getRed() == grey.getGreen() && grey.getGreen() == grey.getBlue() && grey.getRed() > 50);
			}
		}
	}
}

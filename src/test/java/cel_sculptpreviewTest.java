/*
 * Runs one live sketch window for the whole class and checks each job on screen through a shared
 * Robot. The tests run in name order and share the sketch's state: render mode, loaded photo and
 * the sp arrays. until polls a condition for up to ten seconds, frames waits on frameCount, at
 * waits until the sketch reports the mouse position, and click waits for renderMode to change.
 * load builds on click, then finds the file chooser and types a path into it.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PImage;

// Starts the real sketch in a window, as main does, and drives it with the mouse through its jobs in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class cel_sculptpreviewTest {

	/**
	 * A single instance for every test, so a later test starts from the mode and photo an earlier
	 * one left.
	 */
	static cel_sculptpreview sketch = new cel_sculptpreview();
	static Robot robot;

	@BeforeClass
	public static void start() throws Exception {
		robot = new Robot();
		cel_sculptpreview.runSketch(new String[] { "cel_sculptpreview" }, sketch);
		// Waits for five drawn frames as well as showing, so the first draw() calls have run
		// before any input.
		until(() -> sketch.frameCount >= 5 && sketch.isShowing());
		// With no window manager, AWT can keep the frame at (0, 0) while X shows it centred; a move makes them agree.
		SwingUtilities.invokeAndWait(() -> sketch.frame.setLocation(20, 20));
		frames(5);
	}

	static void until(BooleanSupplier done) throws Exception {
		// Returns quietly when the ten seconds run out, so the assert that follows is what reports
		// a timeout.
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
			// Repeats the move until the sketch's own mouseX/mouseY match, because the frame may
			// still be moving or the first events may be missed.
			return sketch.mouseX == x && sketch.mouseY == y;
		});
		frames(2);
		Point p = sketch.getLocationOnScreen();
		return new Point(p.x + x, p.y + y);
	}

	static Point click(int x, int y) throws Exception {
		Point p = at(x, y);
		// The mode is saved before the press, so the wait below ends only once a draw() has
		// handled the click.
		int mode = sketch.renderMode;
		robot.mousePress(InputEvent.BUTTON1_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_MASK);
		until(() -> sketch.renderMode != mode);
		frames(2);
		return p;
	}

	// Types the file's path into the chooser that the load button opens and waits until loadnewimage() has returned.
	static void load(File file) throws Exception {
		click(450, 10);
		JDialog[] dialog = new JDialog[1];
		until(() -> {
			for (Window w : Window.getWindows()) {
				// The chooser is recognised by a JFileChooser as the first child of the dialog's
				// content pane.
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) dialog[0] = (JDialog) w;
			}
			// Waits for focus as well, since keys typed before the chooser has focus are lost.
			return dialog[0] != null && dialog[0].getFocusOwner() != null;
		});
		// Types on a thread of its own, as Robot waits for the AWT lock that a frozen sketch keeps.
		Thread typing = new Thread(() -> {
			for (char c : (file.getPath() + "\n").toCharArray()) {
				robot.keyPress(KeyEvent.getExtendedKeyCodeForChar(c));
				robot.keyRelease(KeyEvent.getExtendedKeyCodeForChar(c));
			}
		});
		typing.setDaemon(true);
		typing.start();
		until(() -> !dialog[0].isShowing());
		assertFalse("the chooser took no input", dialog[0].isShowing());
		// An empty task on the event thread returns only after the events queued before it have
		// run.
		SwingUtilities.invokeAndWait(() -> {});
	}

	static void assertSculptOf(PImage map) {
		map.loadPixels();
		for (int i = 0; i < 64 * 64; i++) {
			int c = map.pixels[i];
			// Each channel is centred on 128 and divided by 5.5, and must match exactly: red 200
			// gives 72 / 5.5 ≈ 13.09.
			assertEquals((((c >> 16) & 0xFF) - 128) / 5.5f, sketch.spx[i], 0);
			assertEquals((((c >> 8) & 0xFF) - 128) / 5.5f, sketch.spy[i], 0);
			assertEquals(((c & 0xFF) - 128) / 5.5f, sketch.spz[i], 0);
		}
	}

	@Test
	public void job1StartShowsDefaultMapAsMesh() throws Exception {
		assertSculptOf(sketch.loadImage("data/juicer.jpg"));
		Point centre = at(250, 250);
		// The centre pixel must differ from (0, 0, 50), so something has been drawn over it.
		assertNotEquals(new Color(0, 0, 50), robot.getPixelColor(centre.x, centre.y));
	}

	@Test
	public void job2MouseOffCentreSpinsMesh() throws Exception {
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
	public void job3ClicksCycleRenderMode() throws Exception {
		int first = sketch.renderMode;
		for (int k = 1; k <= 3; k++) {
			Point centre = click(250, 250);
			assertEquals((first + k) % 3, sketch.renderMode);
			// Mode 1 is checked as an even grey brighter than 50 in each channel.
			if (sketch.renderMode == 1) {
				Color grey = robot.getPixelColor(centre.x, centre.y);
				assertTrue(grey.getRed() == grey.getGreen() && grey.getGreen() == grey.getBlue() && grey.getRed() > 50);
			}
		}
	}

	@Test
	public void job4LoadButtonLoadsChosenMapScaledAndKeepsItForNonImage() throws Exception {
		BufferedImage big = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 128; y++) {
			// Red rises with x and green with y, so the scaled map's far edges must hold large
			// values.
			for (int x = 0; x < 128; x++) big.setRGB(x, y, (2 * x) << 16 | (2 * y) << 8 | 128);
		}
		File map = File.createTempFile("map", ".png");
		ImageIO.write(big, "png", map);
		while (sketch.renderMode != 0) click(250, 250);
		load(map);
		assertEquals(0, sketch.renderMode);
		assertEquals(64, sketch.photo.width);
		assertSculptOf(sketch.photo);
		// Near the far edges the channel is close to 254, and (254 − 128) / 5.5 ≈ 22.9, above 20.
		assertTrue(sketch.spx[63] > 20 && sketch.spy[63 * 64] > 20);

		PImage before = sketch.photo;
		File text = File.createTempFile("notes", ".txt");
		Files.write(text.toPath(), "not an image".getBytes());
		load(text);
		int frame = sketch.frameCount;
		frames(5);
		// A file that is not an image must leave the same PImage object in place while frames keep
		// being drawn.
		assertSame(before, sketch.photo);
		assertTrue(sketch.frameCount > frame);
	}
}

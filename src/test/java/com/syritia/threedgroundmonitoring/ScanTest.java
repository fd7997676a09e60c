/*
 * Covers the scanner screens. It tests the setup limits, ground scans along the parallel and
 * zigzag paths, the live scan history, the parsing of bytes from the scanner, and the colour
 * bands. Setup needs connectScanner before the menu's scan button is tapped. Readings then arrive
 * from the reader thread into renderer.dataStack, and a frame lets the renderer use them.
 */
package com.syritia.threedgroundmonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.syritia.colorfactory.DefaultColorFactory;
import com.syritia.colorfactory.RainbowColorFactory;
import com.syritia.stubs.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

public class ScanTest extends AppHarness {
	/**
	 * Pixel positions of the setup screen's minus and plus buttons and of its rows and columns
	 * lines.
	 */
	private static final int ROWS_MINUS_X = 450, PLUS_X = 640, ROWS_Y = 265, COLUMNS_Y = 365;

	private Scanner openSetup() {
		launchToMenu();
		Scanner scanner = connectScanner("00:11:22:33:44:55");
		tap(200, 200);
		frames(1);
		return scanner;
	}

	/** Sets up a 2 x 2 grid, starts it and lets the scanner greet. */
	private Scanner startTwoByTwo(boolean zigzag) throws Exception {
		Scanner scanner = openSetup();
		if (zigzag)
			tap(320, 170);
		// Three minus taps on the rows line and eight on the columns line leave a 2 x 2 grid.
		for (int i = 0; i < 3; i++)
			tap(ROWS_MINUS_X, ROWS_Y);
		for (int i = 0; i < 8; i++)
			tap(ROWS_MINUS_X, COLUMNS_Y);
		frames(1);
		tap(500, 450);
		frames(2);
		assertEquals(GlRenderer.DISPMODE_3D_GROUND_SCAN_REALTIME, renderer.displayMode);
		scanner.greet();
		return scanner;
	}

	private void scan(Scanner scanner, int value) throws Exception {
		scanner.reading(value);
		// The reading comes in on another thread, so this waits up to 500 x 10 ms for it to reach
		// the data stack. If none arrives, the frame is drawn anyway.
		for (int wait = 0; wait < 500 && renderer.dataStack.isEmpty(); wait++)
			Thread.sleep(10);
		frames(1);
	}

	@Test
	public void setupNeedsAConnectedScanner() {
		launchToMenu();
		tap(200, 200);
		assertEquals(GlRenderer.DISPMODE_MENU, renderer.displayMode);
		assertEquals(text("bluetooth_notconnected"), shadowOf(dialog()).getMessage());
	}

	@Test
	public void setupKeepsRowsAndColumnsWithinOneToFiftyAndSavesThem() {
		openSetup();
		assertEquals(GlRenderer.DISPMODE_3D_GROUND_SCAN_PREPARE, renderer.displayMode);
		assertTrue(visible(0, "SCN_en"));
		// Six minus taps pin rows at the floor of 1. Forty-five plus taps from 10 would reach 55,
		// so columns stop at the cap of 50.
		for (int i = 0; i < 6; i++)
			tap(ROWS_MINUS_X, ROWS_Y);
		for (int i = 0; i < 45; i++)
			tap(PLUS_X, COLUMNS_Y);
		tap(320, 170);

		// Each setup change is saved at once, so a fresh settings object reads it back.
		ProgramSettings saved = new ProgramSettings(activity);
		assertEquals(1, saved.getInitialRowsToSet());
		assertEquals(50, saved.getInitialColumnsToSet());
		assertEquals(GlRenderer.SCANTYPE_ZIGZAG, saved.getScanType());
		tap(570, 170);
		assertEquals(GlRenderer.SCANTYPE_PARALLEL, new ProgramSettings(activity).getScanType());
		activity.onBackPressed();
		assertEquals(GlRenderer.DISPMODE_MENU, renderer.displayMode);
		assertTrue(visible(0, "MAINMENU_en"));
	}

	@Test
	public void groundScanFillsTheParallelPathWithBeepsAndSavesTheGrid() throws Exception {
		AtomicInteger beeps = new AtomicInteger();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.incrementAndGet());
		Scanner scanner = startTwoByTwo(false);
		scan(scanner, 100);
		// The parallel path fills first index 1 and then 0, first with the second index at 1 and
		// then at 0.
		assertEquals(100, renderer.grdFile.getZIntact(1, 1), 0);
		assertTrue(beeps.get() > 0);
		// 12 floats: four vertices of three coordinates each.
		assertEquals("the surface keeps its depths", 2 * 2 * 3, renderer.vertexBuffer.capacity());
		scan(scanner, 120);
		assertEquals(120, renderer.grdFile.getZIntact(0, 1), 0);
		scan(scanner, 140);
		assertEquals(140, renderer.grdFile.getZIntact(1, 0), 0);
		// Index 2 is the third coordinate of the first vertex, filled in by now.
		assertNotEquals(0f, renderer.vertexBuffer.get(2));
		scan(scanner, 160);
		assertEquals(160, renderer.grdFile.getZIntact(0, 0), 0);

		frames(1);
		assertEquals(text("label_scanning_finished"), ShadowToast.getTextOfLatestToast());
		assertEquals(text("question_save"), shadowOf(dialog()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		((EditText) shadowOf(dialog()).getView()).setText("field1");
		press(AlertDialog.BUTTON_POSITIVE);

		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "3DGroundMonitoring/field1.grd");
		assertTrue(saved.exists());
		// The saved file's cell 0, 0 holds the last reading, 160.
		assertEquals(160, new GRDFileContents(saved.getPath()).getRowItem(0, 0), 0);
		framesUntil(GlRenderer.DISPMODE_VIEW_GRD);
	}

	@Test
	public void zigzagTurnsBackAtTheEndOfEachColumn() throws Exception {
		Scanner scanner = startTwoByTwo(true);
		scan(scanner, 100);
		scan(scanner, 120);
		scan(scanner, 140);
		// Zigzag reverses on the second pass: 140 lands at index 0 and 160 at index 1, the reverse
		// of the parallel order.
		assertEquals(140, renderer.grdFile.getZIntact(0, 0), 0);
		scan(scanner, 160);
		assertEquals(160, renderer.grdFile.getZIntact(1, 0), 0);
		frames(1);
		press(AlertDialog.BUTTON_NEGATIVE);
		framesUntil(GlRenderer.DISPMODE_VIEW_GRD);

		// After the save is declined, the grid view's bottom button asks for a name and saves.
		tap(40, 600);
		((EditText) shadowOf(dialog()).getView()).setText("later");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "3DGroundMonitoring/later.grd").exists());
		assertEquals(text("label_success_save"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveScanColoursTheHistoryAndPauses() throws Exception {
		launchToMenu();
		Scanner scanner = connectScanner("00:11:22:33:44:55");
		tap(500, 200);
		assertEquals(GlRenderer.DISPMODE_LIVE_SCAN, renderer.displayMode);
		assertTrue(visible(0, "LIVERSCNBACKGROUND"));
		scanner.greet();
		for (int i = 0; i < 12; i++) {
			scanner.reading(100 + i * 5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		// The newest reading sits at index 9 and the one before it at 8: 100 + 11 x 5 = 155 and
		// 100 + 10 x 5 = 150.
		assertEquals(155, renderer.lastColors[9]);
		assertEquals(150, renderer.lastColors[8]);
		// 118/255 is the channel value of the grey returned for Float.MIN_VALUE below.
		assertNotEquals(118f / 255f, renderer.colorBufferRT.get(0), 0.001f);

		// (50, 300) toggles the pause. A reading taken while paused, like 999, leaves the history
		// unchanged.
		tap(50, 300);
		assertTrue(visible(0, "LIVERSCNBACKGROUNDPLY"));
		scanner.reading(999);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(155, renderer.lastColors[9]);
		tap(50, 300);
		scanner.reading(160);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(160, renderer.lastColors[9]);
		activity.onBackPressed();
		assertEquals(GlRenderer.DISPMODE_MENU, renderer.displayMode);
		assertFalse(visible(0, "LIVERSCNBACKGROUND"));
		Thread firstReader = renderer.mBluetoothThread;
		tap(500, 200);
		// Opening the live scan again ends the previous reader thread.
		assertFalse("one reader at a time", firstReader.isAlive());
	}

	@Test
	public void readingsFollowTheGreetingAndTheStartMarker() {
		launchToMenu();
		// The greeting and the numbered lines after it are not readings, nor is 42. Only values
		// after the three 67 lines count, and the 67 lines themselves add nothing.
		renderer.processBytes("AT\r\n1\r\n2\r\n3\r\n4\r\n5\r\n6\r\n7\r\n8\r\n9\r\n10\r\n11\r\n12\r\n13\r\n14\r\n15\r\n16\r\n17\r\n18\r\n19\r\n".getBytes(), 2);
		renderer.processBytes("42\r\n".getBytes(), 2);
		assertTrue("no reading before the marker", renderer.dataStack.isEmpty());
		renderer.processBytes("67\r\n67\r\n67\r\n".getBytes(), 2);
		// A reading split over two chunks is joined: "12" and "3" make 123.
		renderer.processBytes("12".getBytes(), 2);
		renderer.processBytes("3\r\n".getBytes(), 2);
		assertEquals(1, renderer.dataStack.size());
		assertEquals(123, (int) renderer.dataStack.get(0));
	}

	@Test
	public void coloursCountTheBandsBehindThePercentages() {
		launchToMenu();
		DefaultColorFactory colours = new DefaultColorFactory();
		assertEquals(Color.rgb(118, 118, 118), renderer.calculateColorChange(Float.MIN_VALUE, colours, 0, 100, 50));
		// A wide range maps the reading onto sixty steps around the average.
		assertEquals(colours.getColor11(), renderer.calculateColorChange(0, colours, 0, 100, 50));
		assertEquals(colours.getColor5C(), renderer.calculateColorChange(99.99f, colours, 0, 100, 50));
		assertEquals(colours.getColor37(), renderer.calculateColorChange(50.5f, colours, 0, 100, 50));
		// A narrow range colours by the distance from the rounded average.
		assertEquals(colours.getColor34(), renderer.calculateColorChange(100, colours, 99, 102, 100));
		assertEquals(colours.getColor21(), renderer.calculateColorChange(91, colours, 99, 102, 100));
		// Six calls give five counts: the grey case falls in no band, and two of the results are
		// green.
		assertEquals(1, renderer.numBlues);
		assertEquals(1, renderer.numReds);
		assertEquals(2, renderer.numGreens);
		assertEquals(1, renderer.numCyans);
		RainbowColorFactory rainbow = new RainbowColorFactory();
		assertTrue("the rainbow's green run keeps its order", Color.red(rainbow.getColor37()) <= Color.red(rainbow.getColor39()));
	}
}

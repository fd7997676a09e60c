/*
 * Drives the grid viewer through the app's screens. Each test writes grid text files into the
 * downloads folder, opens one from the main menu through the file list activity, and checks the
 * renderer's display mode, sprites, grid size and colour band counts. The file must exist before
 * launchToMenu so that the list finds it. The pick helper then hands the list's result back to the
 * main activity and draws one frame.
 */
package com.syritia.threedgroundmonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.syritia.activity.ListFilesActivity;
import com.syritia.colorfactory.HotColorFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class GrdViewTest extends AppHarness {
	/**
	 * The folder the file list shows; every helper below writes here.
	 */
	private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "3DGroundMonitoring");

	private void writeGrd(String name, int rows, int columns) throws IOException {
		// The header gives the counts as "columns rows", then the ranges 0..rows-1 and
		// 0..columns-1 and a "0 0" line. Values follow, one grid row per line.
		StringBuilder grd = new StringBuilder("DSAA\n" + columns + " " + rows + "\n0 " + (rows - 1) + "\n0 " + (columns - 1) + "\n0 0\n");
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++)
				grd.append(column == 0 ? "" : " ").append(100 + (row * 7 + column * 13) % 40);
			grd.append('\n');
		}
		write(name, grd.toString());
	}

	private void write(String name, String contents) throws IOException {
		folder.mkdirs();
		FileWriter writer = new FileWriter(new File(folder, name));
		writer.write(contents);
		writer.close();
	}

	/** Taps an open button (the menu's, or a view's bottom one) and shows the file list it starts. */
	private ListFilesActivity fileList(float x, float y) {
		tap(x, y);
		// Takes the intent the tap started for a result, so the tap must start one. The list is
		// then built from that very intent, as the app would launch it.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("en", started.getStringExtra("lang"));
		return Robolectric.buildActivity(ListFilesActivity.class, started).setup().get();
	}

	private void pick(ListFilesActivity list, int position) {
		shadowOf(list.getListView()).performItemClick(position);
		// The result goes back paired with the list's own intent. The frame afterwards lets the
		// renderer act on the chosen entry.
		returnFrom(list.getIntent(), shadowOf(list).getResultIntent());
		frames(1);
	}

	private void openFromMenu(String name) {
		// (900, 200) is the menu's open button. A name missing from the list picks nothing.
		ListFilesActivity list = fileList(900, 200);
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			if (list.getListAdapter().getItem(i).equals(name))
				pick(list, i);
	}

	@Test
	public void openedGridIsInterpolatedTwiceAndColouredWithItsBands() throws Exception {
		writeGrd("small.grd", 5, 6);
		launchToMenu();
		ListFilesActivity list = fileList(900, 200);
		assertEquals(1, list.getListAdapter().getCount());
		String attributes = ((android.widget.TextView) list.getListAdapter().getView(0, null, list.getListView()).findViewById(R.id.fileAttributes)).getText().toString();
		assertTrue(attributes, attributes.matches("\\d+ bytes, changed at \\d\\d/\\d\\d/\\d{4} .*"));
		pick(list, 0);

		assertEquals(GlRenderer.DISPMODE_VIEW_GRD_PREPARE, renderer.displayMode);
		assertTrue(visible(2, "OPEN_en"));
		framesUntil(GlRenderer.DISPMODE_VIEW_GRD);
		assertFalse(visible(2, "OPEN_en"));
		assertTrue(visible(0, "GRDBACKGROUND_DF_L"));
		// Each of the two interpolation passes turns n points into 2n - 1: rows go 5 -> 9 -> 17
		// and columns go 6 -> 11 -> 21.
		assertEquals(17, renderer.grdFile.getImpactCount());
		assertEquals(21, renderer.grdFile.getScanLineOrder());
		// Each of the 357 interpolated points is counted in exactly one of the five bands.
		assertEquals(17 * 21, renderer.numReds + renderer.numYellows + renderer.numGreens + renderer.numCyans + renderer.numBlues);
		float percent = 0;
		for (int band = 1; band <= 5; band++)
			percent += Float.parseFloat(((String) field("ratio" + band)).replace("%", "").replace(',', '.'));
		assertEquals(100, percent, 0.5);
	}

	@Test
	public void invalidFileGoesBackToTheMenu() throws Exception {
		write("broken.grd", "not a grid\n");
		launchToMenu();
		openFromMenu("broken.grd");
		assertEquals(GlRenderer.DISPMODE_MENU, renderer.displayMode);
		assertTrue(visible(0, "MAINMENU_en"));
		assertEquals("Dosya a\u00e7\u0131lamad\u0131", ShadowToast.getTextOfLatestToast());
		// This header declares 2 columns and 3 rows, but only one line of two values follows it.
		write("short.grd", "DSAA\n2 3\n0 2\n0 1\n1 9\n1 2\n");
		ShadowToast.reset();
		openFromMenu("short.grd");
		assertEquals(GlRenderer.DISPMODE_MENU, renderer.displayMode);
		assertEquals("Dosya a\u00e7\u0131lamad\u0131", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gridTooLargeToInterpolateShowsTheErrorAndATapGoesOn() throws Exception {
		writeGrd("large.grd", 100, 100);
		launchToMenu();
		openFromMenu("large.grd");
		assertEquals(GlRenderer.DISPMODE_VIEW_GRD_PREPARE_ERROR, renderer.displayMode);
		assertTrue(visible(30, "ERROR_en"));
		tap(500, 300);
		assertFalse(visible(30, "ERROR_en"));
		framesUntil(GlRenderer.DISPMODE_VIEW_GRD);
		// 199 is 2 x 100 - 1, the size after a single pass; two passes would give 397.
		assertEquals(199, renderer.grdFile.getImpactCount());
	}

	@Test
	public void cancelAsksFirstNoGoesOnYesGoesToTheMenu() throws Exception {
		writeGrd("medium.grd", 40, 40);
		launchToMenu();
		openFromMenu("medium.grd");
		tap(550, 425);
		assertEquals(GlRenderer.DISPMODE_VIEW_GRD_PREPARE_CANCEL, renderer.displayMode);
		assertTrue(visible(30, "CONFIRM_en"));
		// (650, 415) answers no and resumes preparing. (450, 415) answers yes and drops back to
		// the menu.
		tap(650, 415);
		assertEquals(GlRenderer.DISPMODE_VIEW_GRD_PREPARE, renderer.displayMode);
		assertTrue(visible(2, "OPEN_en"));
		tap(550, 425);
		tap(450, 415);
		assertEquals(GlRenderer.DISPMODE_MENU, renderer.displayMode);
		assertFalse(visible(30, "CONFIRM_en"));
		assertTrue(visible(0, "MAINMENU_en"));
	}

	@Test
	public void deleteRemovesTheFileAndShowsTheListAgain() throws Exception {
		writeGrd("old.grd", 3, 3);
		launchToMenu();
		ListFilesActivity list = fileList(900, 200);
		// The row's delete button removes the file at once and returns its name behind a DELETED::
		// prefix.
		list.getListAdapter().getView(0, null, list.getListView()).findViewById(R.id.btnDelete).performClick();

		assertFalse(new File(folder, "old.grd").exists());
		assertEquals("DELETED::old.grd", shadowOf(list).getResultIntent().getStringExtra("fileName"));
		returnFrom(list.getIntent(), shadowOf(list).getResultIntent());
		assertEquals(text("deleted"), ShadowToast.getTextOfLatestToast());
		// The main activity answers a deletion with a toast and by opening the file list again.
		// That list, built over the now empty folder, toasts that it is empty.
		Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
		Robolectric.buildActivity(ListFilesActivity.class, again).setup();
		assertEquals(text("bt_emptyfolder"), ShadowToast.getTextOfLatestToast());
	}

	private MotionEvent twoFingers(int action, float x1, float x2) {
		// Pointer ids 0 and 1 share y = 300, so only their x positions and the gap between them
		// change.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = (i == 0) ? x1 : x2;
			coords[i].y = 300;
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void viewControlsChangeWhatTheGridShows() throws Exception {
		writeGrd("small.grd", 5, 6);
		launchToMenu();
		openFromMenu("small.grd");
		framesUntil(GlRenderer.DISPMODE_VIEW_GRD);

		// The buttons at x = 40 run from the angle button at y = 50 down to the file button at y =
		// 600. Item 3 of the angle dialog is the side view.
		tap(40, 50);
		shadowOf(dialog()).clickOnItem(3);
		assertEquals(GlRenderer.DISPANGLE_SIDE, renderer.dispAngle);

		tap(40, 150);
		shadowOf(dialog()).clickOnItem(1);
		assertTrue(renderer.drawScales);
		assertEquals(GRDFileContents.GROUNDTYPE_CONCRETE, renderer.grdFile.getGroundType());
		assertTrue(renderer.grdFile.getDepthValue(0, 0) > 0);
		tap(40, 150);
		assertFalse(renderer.drawScales);

		tap(40, 250);
		assertTrue((Boolean) field("dataVisible"));
		tap(40, 250);
		assertFalse((Boolean) field("dataVisible"));
		tap(40, 470);
		assertFalse((Boolean) field("gridVisible"));
		frames(1);

		tap(40, 370);
		shadowOf(dialog()).clickOnItem(1);
		assertTrue(renderer.colorFactory instanceof HotColorFactory);
		assertTrue(visible(0, "GRDBACKGROUND_HO_L"));
		framesUntil(GlRenderer.DISPMODE_VIEW_GRD);

		touch(MotionEvent.ACTION_DOWN, 600, 300);
		touch(MotionEvent.ACTION_MOVE, 660, 300);
		assertEquals(GlRenderer.DISPANGLE_PERSPECTIVE, renderer.dispAngle);
		touch(MotionEvent.ACTION_UP, 660, 300);
		float xtrans = renderer.xtrans;
		touch(MotionEvent.ACTION_DOWN, 600, 300);
		// The second finger goes down as pointer index 1. The pair then spreads from 100 to 320 to
		// 500 pixels apart.
		activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 600, 700));
		activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 500, 820));
		activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 400, 900));
		assertTrue(renderer.xtrans != xtrans);
		assertTrue(renderer.mScaleListener.getScaleFactor() > 0.75f);

		// Backing out of the list without picking leaves the grid view for the menu.
		fileList(40, 600);
		activity.onBackPressed();
		assertEquals(GlRenderer.DISPMODE_MENU, renderer.displayMode);
		assertTrue(visible(0, "MAINMENU_en"));
	}
}

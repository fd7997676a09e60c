/*
 * Checks the main menu's buttons: choosing a language, the about dialog, and closing with back.
 * Each test starts at the menu, taps a fixed screen position and inspects the dialog or toast that
 * follows.
 */
package com.syritia.threedgroundmonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MenuTest extends AppHarness {

	@Test
	public void chosenLanguageIsSavedAndShownAfterARestart() {
		launchToMenu();
		tap(500, 400);
		assertEquals(text("btn_languages"), shadowOf(dialog()).getTitle());
		// Item 1 is the language the relaunch below shows, with "de" sprites.
		assertEquals(10, shadowOf(dialog()).getAdapter().getCount());
		shadowOf(dialog()).clickOnItem(1);
		idle();
		assertEquals(text("need_restart"), shadowOf(dialog()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		// Confirming the restart finishes the activity; launchToMenu then starts it again with the
		// saved choice.
		assertTrue(activity.isFinishing());

		launchToMenu();
		assertEquals("Ja", text("yes"));
		assertTrue(visible(0, "MAINMENU_de"));
		assertTrue(layer(30).spriteFactory.sprites.containsKey("ERROR_de"));
	}

	@Test
	public void infoShowsTheAboutDialog() {
		launchToMenu();
		tap(900, 400);
		assertEquals(text("btn_info"), shadowOf(dialog()).getTitle());
		assertTrue(shadowOf(dialog()).getMessage().toString().contains(text("label_version") + " 3.0.0"));
	}

	private void back() {
		activity.onBackPressed();
		idle();
	}

	@Test
	public void backTwiceWithinTwoSecondsCloses() {
		launchToMenu();
		back();
		assertEquals(text("tap_back"), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// Waiting 2.1 seconds lets the window lapse, so the next back only warns again; the third
		// back, within the window, closes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		back();
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}
}

/*
 * Covers startup: the coupon code dialog and the licence request behind it, and loading through to
 * the main menu. Requests reach a local HTTP server, or a closed port, through the JVM's
 * http.proxyHost and http.proxyPort properties.
 */
package com.syritia.threedgroundmonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syritia.stubs.LicenceServer;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;

public class StartTest extends AppHarness {

	private EditText codeField(AlertDialog dialog) {
		// The code field is the first child of the second row in the dialog's layout.
		LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
		return (EditText) ((LinearLayout) layout.getChildAt(1)).getChildAt(0);
	}

	@Test
	public void refusedCodeAsksAgainAndCancelCloses() throws Exception {
		LicenceServer server = new LicenceServer();
		try {
			launch();
			assertEquals(GlRenderer.DISPMODE_AUTHENTICATE, renderer.displayMode);
			assertEquals(text("hint_enter_coupon_code"), shadowOf(dialog()).getTitle());
			codeField(dialog()).setText("ABC123");
			press(AlertDialog.BUTTON_POSITIVE);

			assertEquals(1, server.requests.size());
			assertTrue(server.requests.get(0).contains("authkey=ABC123"));
			assertEquals(text("hint_licensing_failed"), shadowOf(dialog()).getTitle());
			// A refusal goes back to the code dialog instead of closing, so another code can be
			// tried.
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals(text("hint_enter_coupon_code"), shadowOf(dialog()).getTitle());
			assertFalse(new File(activity.getFilesDir(), "license.dat").exists());

			press(AlertDialog.BUTTON_NEGATIVE);
			assertTrue(activity.isFinishing());
		} finally {
			// Stopping frees the server's port, but the proxy properties it set stay in place.
			server.stop();
		}
	}

	@Test
	public void unreachableServerSaysNoInternetAndCloses() throws Exception {
		// Binding port 0 takes a free port. Closing the socket leaves nothing listening there, so
		// the connection through the proxy is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			launch();
			codeField(dialog()).setText("ABC123");
			press(AlertDialog.BUTTON_POSITIVE);

			assertEquals(text("nointernet"), shadowOf(dialog()).getMessage());
			press(AlertDialog.BUTTON_POSITIVE);
			assertTrue(activity.isFinishing());
		} finally {
			// Clearing the proxy properties keeps them out of later tests in the same JVM.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void loadingReachesTheMainMenu() {
		launchToMenu();
		assertTrue(visible(0, "MAINMENU_en"));
		assertFalse(visible(0, "LOADINGFIRST"));
		assertEquals(renderer.texturesToLoad.size(), renderer.textureCountLoaded);
		// The confirm sprite is already loaded on layer 30 while the menu shows.
		assertTrue(layer(30).spriteFactory.sprites.containsKey("CONFIRM_en"));
	}
}

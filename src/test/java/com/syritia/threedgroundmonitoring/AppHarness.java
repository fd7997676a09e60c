/*
 * A base for Robolectric tests that drives MainActivity and its GlRenderer directly. launch builds
 * the activity and calls the surface callbacks with a no-op GL. Each frame calls onDrawFrame and
 * then runs the main looper, interleaving the GL thread and the UI thread as on a device. Touches
 * go through the activity's dispatch, dialogs and results through Robolectric shadows, and private
 * renderer state through reflection. After each test the Bluetooth socket is closed and the shadow
 * devices are reset.
 */
package com.syritia.threedgroundmonitoring;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.syritia.Layer;
import com.syritia.activity.MainActivity;
import com.syritia.stubs.NoOpGL;
import com.syritia.stubs.Scanner;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import javax.microedition.khronos.opengles.GL10;

/**
 * Runs MainActivity as the phone does, on a 1100 x 644 landscape screen (the design space, so a
 * touch area's numbers are its pixels), with the GL stand-in called as GLSurfaceView's thread would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1100dp-h644dp-land-mdpi")
public abstract class AppHarness {
	protected final GL10 gl = NoOpGL.create();
	protected MainActivity activity;
	protected GlRenderer renderer;

	/** Launch: the surface is created and sized, which starts the licence check. */
	protected void launch() {
		// Every media source reports a 150 ms duration with no preparation delay, so players
		// created during launch can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(150, 0));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		renderer = activity.renderer;
		// No GL thread runs under Robolectric, so the surface callbacks are called by hand with
		// the configured size.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 1100, 644);
		// Runs the work that the renderer posted to the main thread during these calls.
		idle();
	}

	/** Launch, then go on behind the licence check as tries and tests do, up to the main menu. */
	protected void launchToMenu() {
		launch();
		// Dismisses the dialog and forces texture loading directly, whatever the outcome of the
		// check would have been.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		renderer.setDisplayMode(GlRenderer.DISPMODE_LOADTEXTURES);
		framesUntil(GlRenderer.DISPMODE_MENU);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void frames(int count) {
		for (int i = 0; i < count; i++) {
			renderer.onDrawFrame(gl);
			// Idling after each frame lets the main-thread work a frame posts run before the next
			// frame, as on a device.
			idle();
		}
	}

	protected void framesUntil(int displayMode) {
		// The 2000-frame cap makes a mode that is never reached fail at the assert instead of
		// hanging the test.
		for (int i = 0; i < 2000 && renderer.displayMode != displayMode; i++)
			frames(1);
		assertEquals(displayMode, renderer.displayMode);
	}

	protected void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	protected void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Both the down time and the event time are now, and metaState is 0, which is enough for a
		// single tap.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle();
	}

	protected AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected void press(int button) {
		// button is an AlertDialog button constant such as BUTTON_POSITIVE.
		dialog().getButton(button).performClick();
		idle();
	}

	protected Layer layer(int id) {
		for (Layer layer : renderer.layers)
			if (layer.id == id)
				return layer;
		// Returns null when no layer has that id, and visible() then throws a
		// NullPointerException.
		return null;
	}

	protected boolean visible(int layer, String spriteId) {
		return layer(layer).spriteFactory.visibleIds.contains(spriteId);
	}

	protected String text(String key) {
		return renderer.translationFactory.translate(key);
	}

	protected void returnFrom(Intent started, Intent result) {
		// Always delivers RESULT_OK with the given intent, as if the started activity had
		// finished.
		shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_OK, result);
		idle();
	}

	/** A scanner that is bonded: its bond broadcast connects it, as after pairing on the phone. */
	protected Scanner connectScanner(String address) {
		// Gives the device the name GPR and a bonded state, then sends the bond-changed broadcast
		// that MainActivity's receiver passes to the renderer. The Scanner wraps the socket the
		// renderer holds afterwards.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName("GPR");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
		idle();
		return new Scanner(renderer.mBluetoothSocket);
	}

	@SuppressWarnings("unchecked")
	protected <T> T field(String name) throws ReflectiveOperationException {
		// getDeclaredField finds only fields declared in GlRenderer itself. Because the cast is
		// unchecked, a wrong T fails where the caller uses the value.
		Field field = GlRenderer.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(renderer);
	}

	@After
	public void stopReading() throws Exception {
		// Closing the socket ends any reading the renderer started on it. The reset clears shadow
		// device state so the next test starts fresh.
		if (renderer != null && renderer.mBluetoothSocket != null)
			renderer.mBluetoothSocket.close();
		ShadowBluetoothDevice.reset();
	}
}

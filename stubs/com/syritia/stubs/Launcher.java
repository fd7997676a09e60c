package com.syritia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syritia.activity.MainActivity;
import com.syritia.threedgroundmonitoring.GlRenderer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * The launcher, a stand-in for the phone: it starts the licence stand-in, runs MainActivity under
 * Robolectric, calls the renderer as GLSurfaceView's thread would (surface created, surface
 * changed with the screen size, then frames) with the GL stand-in, and prints what the screen
 * shows. Lines on standard input act on the dialog on top: "type TEXT" fills its code field,
 * "ok" and "cancel" press its buttons.
 */
public class Launcher {
	public static void main(String[] args) throws Exception {
		LicenceServer licenceServer = new LicenceServer();
		for (Failure failure : JUnitCore.runClasses(Phone.class).getFailures())
			System.out.println(failure.getTrace());
		licenceServer.stop();
		// The GL thread of GLSurfaceView never ends, as on a phone: the launcher ends the process.
		System.exit(0);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w1100dp-h644dp-land-mdpi")
	public static class Phone {
		@Test
		public void run() throws Exception {
			Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			GlRenderer renderer = activity.renderer;
			GL10 gl = NoOpGL.create();
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, metrics.widthPixels, metrics.heightPixels);

			BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
			String command = "";
			while (command != null && !activity.isFinishing()) {
				AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
				if (command.startsWith("type ") && dialog != null)
					editTexts(shadowOf(dialog).getView(), command.substring(5));
				else if (command.equals("ok") && dialog != null)
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				else if (command.equals("cancel") && dialog != null)
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				for (int frame = 0; frame < 3; frame++) {
					renderer.onDrawFrame(gl);
					shadowOf(Looper.getMainLooper()).idle();
				}
				printScreen(activity, renderer);
				command = input.readLine();
			}
		}

		private static void printScreen(MainActivity activity, GlRenderer renderer) throws IllegalAccessException {
			if (activity.isFinishing()) {
				System.out.println("The app has closed.");
				return;
			}
			for (Field field : GlRenderer.class.getFields())
				if (field.getName().startsWith("DISPMODE_") && field.getInt(null) == renderer.displayMode)
					System.out.println("Screen: " + field.getName());
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " | " + shadowOf((AlertDialog) dialog).getMessage());
				editTexts(shadowOf((AlertDialog) dialog).getView(), null);
			}
			if (ShadowToast.getLatestToast() != null)
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}

		/** Prints the text fields of a dialog, or types into its last editable one. */
		private static void editTexts(View view, String typed) {
			if (view instanceof EditText) {
				EditText field = (EditText) view;
				if (typed != null && field.isFocusable())
					field.setText(typed);
				else if (typed == null)
					System.out.println("  field: " + field.getText() + (field.getHint() != null ? " [" + field.getHint() + "]" : ""));
			} else if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					editTexts(((ViewGroup) view).getChildAt(i), typed);
			}
		}
	}
}

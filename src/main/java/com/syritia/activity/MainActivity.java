/*
 * Builds the settings and a GlRenderer from the screen size in pixels and the default Bluetooth
 * adapter, shows the renderer in a GLSurfaceView, and forwards input and results to it. A receiver
 * registered in onCreate and unregistered in onDestroy turns device-found, discovery-finished and
 * bond-state broadcasts into renderer calls. The GL surface pauses and resumes with the activity.
 */
package com.syritia.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.syritia.threedgroundmonitoring.GlRenderer;
import com.syritia.threedgroundmonitoring.ProgramSettings;

/**
 * The start: the renderer draws the whole program on a GLSurfaceView, and this activity hands it
 * the touches, the back key, the results of the list activities and the Bluetooth broadcasts.
 */
public class MainActivity extends Activity {
	public GlRenderer renderer;
	protected GLSurfaceView glSurfaceView;

	protected final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The device extra is read before the action is checked. A discovery-finished
			// broadcast carries no device, but that branch does not use it.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				renderer.foundABluetoothDevice(device);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				renderer.finishSearchingForBluetoothDevices();
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// A missing bond-state extra defaults to ERROR, which matches no case, so that
				// broadcast is ignored.
				switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
					case BluetoothDevice.BOND_BONDED:
						renderer.bluetoothDeviceBonded(device);
						break;
					case BluetoothDevice.BOND_BONDING:
						renderer.bluetoothDeviceBonding(device);
						break;
					case BluetoothDevice.BOND_NONE:
						renderer.bluetoothDeviceNotBonded(device);
						break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		ProgramSettings programSettings = new ProgramSettings(this);
		renderer = new GlRenderer(this, programSettings, metrics.widthPixels, metrics.heightPixels, BluetoothAdapter.getDefaultAdapter());

		glSurfaceView = new GLSurfaceView(this);
		glSurfaceView.setRenderer(renderer);
		setContentView(glSurfaceView);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Registered only after the renderer exists, because onReceive calls into it.
		registerReceiver(bluetoothReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		glSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		glSurfaceView.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, pairing with the registration in onCreate.
		unregisterReceiver(bluetoothReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// A NoSuchMethodException from the renderer's touch handling counts as the event not
			// being consumed.
			return renderer.onTouchEvent(event);
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		// The activity closes only when the renderer returns true; otherwise the renderer has
		// dealt with the key.
		if (renderer.onBackPressed())
			finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of activities started for result go on to the renderer, which decides what each
		// request code means.
		renderer.onActivityResult(requestCode, resultCode, data);
	}
}

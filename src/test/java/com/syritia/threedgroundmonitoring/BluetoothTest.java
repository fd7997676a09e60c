/*
 * Tests the Bluetooth flow from the main menu. Before each test, one scanner named GPR at a fixed
 * address is saved as last scanned, so the device list has an entry without discovery. The tests
 * check that a disabled adapter leads to an enable request, and that a bonded device connects as
 * soon as it is picked while an unbonded one connects when its bond broadcast arrives. They also
 * check that discovery lists found devices once each, in the order found, and saves them.
 */
package com.syritia.threedgroundmonitoring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import com.syritia.BluetoothDeviceInfo;
import com.syritia.activity.ListBluetoothDevicesActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class BluetoothTest extends AppHarness {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private BluetoothAdapter adapter;

	@Before
	public void rememberAScanner() {
		ProgramSettings settings = new ProgramSettings(RuntimeEnvironment.getApplication());
		settings.addLastScannedBluetoothDevice(new BluetoothDeviceInfo("GPR", ADDRESS));
		// Saved before launch, so the renderer's own ProgramSettings reads this entry.
		settings.Save();
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/** Taps the Bluetooth menu button and opens the device list it starts. */
	private ShadowActivity.IntentForResult openDeviceList() {
		tap(200, 385);
		// The shadow consumes each recorded start, so later calls return later starts or null.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private Activity showList(Intent intent) {
		// Robolectric does not launch started activities, so the list activity is built here from
		// the intent that was started.
		return Robolectric.buildActivity(ListBluetoothDevicesActivity.class, intent).setup().get();
	}

	private void pickFirstDevice(ShadowActivity.IntentForResult list) {
		Activity listActivity = showList(list.intent);
		ListView devices = listActivity.findViewById(R.id.lvDevices);
		// Row 0 is the only device listed. The list activity's result is then handed back to
		// MainActivity.
		shadowOf(devices).performItemClick(0);
		returnFrom(list.intent, shadowOf(listActivity).getResultIntent());
	}

	@Test
	public void adapterOffAsksToEnableIt() {
		launchToMenu();
		// The shadow adapter starts disabled, so the started intent is the system enable request
		// instead of the device list.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, openDeviceList().intent.getAction());
	}

	@Test
	public void bondedDeviceFromTheListConnectsAtOnce() {
		launchToMenu();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("GPR");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);

		ShadowActivity.IntentForResult list = openDeviceList();
		// The name comes from the saved settings, because no discovery has run.
		assertArrayEquals(new String[] {"GPR"}, list.intent.getStringArrayExtra("DEVICE_NAMES"));
		pickFirstDevice(list);

		assertSame(device, renderer.mConnectedDevice);
		// The toast is the translated key, then the name, then the address in parentheses.
		assertEquals(text("bt_connected") + " GPR (" + ADDRESS + ")", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unbondedDeviceConnectsWhenTheBondBroadcastComes() {
		launchToMenu();
		shadowOf(adapter).setEnabled(true);
		pickFirstDevice(openDeviceList());
		// The device has no bond yet, so picking it does not connect.
		assertNull(renderer.mConnectedDevice);

		connectScanner(ADDRESS);
		assertSame(adapter.getRemoteDevice(ADDRESS), renderer.mConnectedDevice);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(text("bt_connected")));
	}

	@Test
	public void discoveryListsAndSavesTheFoundDevices() {
		launchToMenu();
		shadowOf(adapter).setEnabled(true);
		ShadowActivity.IntentForResult list = openDeviceList();
		Activity listActivity = showList(list.intent);
		listActivity.findViewById(R.id.btnScan).performClick();
		// Returning the scan result makes MainActivity start discovery and show the progress
		// dialog.
		returnFrom(list.intent, shadowOf(listActivity).getResultIntent());
		assertTrue(adapter.isDiscovering());
		assertTrue(renderer.progressDialog.isShowing());

		// The address ending in 1 is found twice. charAt(16) is the last character of the address,
		// giving the names Scanner 1 and Scanner 2.
		for (String address : new String[] {"AA:00:00:00:00:01", "AA:00:00:00:00:02", "AA:00:00:00:00:01"}) {
			BluetoothDevice found = adapter.getRemoteDevice(address);
			shadowOf(found).setName("Scanner " + address.charAt(16));
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Idling delivers the queued broadcasts. The finished broadcast makes the renderer open
		// the list again with the found devices.
		idle();

		Intent shown = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertArrayEquals(new String[] {"Scanner 1", "Scanner 2"}, shown.getStringArrayExtra("DEVICE_NAMES"));
		// A fresh ProgramSettings reads the persisted state. A count of 2 shows that the duplicate
		// was dropped and the earlier GPR entry was not kept.
		ProgramSettings saved = new ProgramSettings(activity);
		assertEquals(2, saved.getLastScannedBluetoothDevices().size());
		assertEquals("AA:00:00:00:00:02", saved.getLastScannedBluetoothDevices().get(1).getDeviceAddress());
	}
}

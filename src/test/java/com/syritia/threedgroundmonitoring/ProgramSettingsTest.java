/*
 * Checks how ProgramSettings reads and writes the private program.settings file, a list of
 * key=value lines. Tests either write that file directly or save through the class, then build a
 * fresh ProgramSettings to see what a later start would read.
 */
package com.syritia.threedgroundmonitoring;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.syritia.BluetoothDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProgramSettingsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void writeSettings(String contents) throws Exception {
		FileOutputStream out = context.openFileOutput("program.settings", Context.MODE_PRIVATE);
		out.write(contents.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void invalidLineKeepsWhatWasReadAndTheDefaults() throws Exception {
		// Reading stops at the colour line. The language and the sdisp1toSet value before it are
		// kept, while sdisp2toSet after it is lost, so columns and scan type keep their defaults
		// of 10 and 2.
		writeSettings("language=de\nsdisp1toSet=7\ncolour=red\nsdisp2toSet=9\n");
		ProgramSettings settings = new ProgramSettings(context);
		assertEquals("de", settings.getDefaultLanguage());
		assertEquals(7, settings.getInitialRowsToSet());
		assertEquals(10, settings.getInitialColumnsToSet());
		assertEquals(2, settings.getScanType());
	}

	@Test
	public void devicesSurviveASaveAndARepeatedBlockReplacesTheList() throws Exception {
		ProgramSettings settings = new ProgramSettings(context);
		settings.addLastScannedBluetoothDevice(new BluetoothDeviceInfo("GPR", "00:00:00:00:00:01"));
		// A repeated address gives no second entry, and the first name stays, as the GPR check
		// below shows.
		settings.addLastScannedBluetoothDevice(new BluetoothDeviceInfo("Renamed", "00:00:00:00:00:01"));
		settings.addLastScannedBluetoothDevice(new BluetoothDeviceInfo("", "00:00:00:00:00:02"));
		settings.addLastScannedBluetoothDevice(new BluetoothDeviceInfo("Other", "00:00:00:00:00:03"));
		settings.setDefaultLanguage("fr");
		settings.Save();

		ProgramSettings read = new ProgramSettings(context);
		assertEquals("fr", read.getDefaultLanguage());
		assertEquals("a device without a name keeps those after it", 3, read.getLastScannedBluetoothDevices().size());
		assertEquals("GPR", read.getLastScannedBluetoothDevices().get(0).getDeviceName());

		// Two blocks each announce one device. The second block replaces the list instead of
		// adding to it, so only B at 02 remains.
		writeSettings("bluetooth devices=1\ndevice 1 name=A\ndevice 1 address=01\nbluetooth devices=1\ndevice 1 name=B\ndevice 1 address=02\n");
		read = new ProgramSettings(context);
		assertEquals(1, read.getLastScannedBluetoothDevices().size());
		assertEquals("02", read.getLastScannedBluetoothDevices().get(0).getDeviceAddress());
	}
}

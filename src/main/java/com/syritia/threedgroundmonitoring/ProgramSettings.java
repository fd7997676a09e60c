/*
 * Keeps app settings in memory and in the private file "program.settings", made of key=value
 * lines. The constructor sets defaults, then reads the file; any problem, from a missing file to a
 * bad line, silently stops reading and keeps whatever was set so far. Save rewrites the whole file
 * from the fields, and setScanType and the row and column setters call it at once.
 */
package com.syritia.threedgroundmonitoring;

import android.content.Context;

import com.syritia.BluetoothDeviceInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.Vector;

public class ProgramSettings {

	protected String defaultLanguage;
	protected boolean settingsRead = false;
	/**
	 * Devices are told apart by address; the list is replaced as a whole when the file's
	 * "bluetooth devices" entry is read.
	 */
	protected Vector<BluetoothDeviceInfo> lastScannedBluetoothDevices;
	protected Context context;
	protected int rowsToSet = 5;
	protected int columnsToSet = 10;
	protected int scanType = GlRenderer.SCANTYPE_PARALLEL;
	
	public ProgramSettings(Context context) {
		defaultLanguage = "EN";
		rowsToSet = 5;
		columnsToSet = 10;
		scanType = GlRenderer.SCANTYPE_PARALLEL;
		
		this.context = context;
		// The "EN" above is always replaced here by the system locale's language, which a
		// "language" line in the file can still override.
		defaultLanguage = Locale.getDefault().getLanguage();
		lastScannedBluetoothDevices = new Vector<BluetoothDeviceInfo>();
		
		try (FileInputStream inputStream = context.openFileInput("program.settings")) {
			InputStreamReader inputStreamReader;
			BufferedReader bufferedReader;
			inputStreamReader = new InputStreamReader(inputStream);
			bufferedReader = new BufferedReader(inputStreamReader);
			String line;
			
			while ((line = bufferedReader.readLine()) != null) {
				// Top-level lines need exactly one "="; "language=" splits into a single part
				// because trailing empty strings are dropped, so an empty value stops the parse.
				String[] splt = line.split("=");
				if (splt.length != 2)
					throw new Exception("Invalid settings file 0x02");
				
				String key, value;
				key = splt[0];
				value = splt[1].replace("\r", "").replace("\n","");
				
				if (key.equals("language")) {
					defaultLanguage = value;
				} else if (key.equals("bluetooth devices")) {
					// The count line must be followed by each device's "device N name" and "device
					// N address" lines, N counting from 1, split with a limit of 2 so a value may
					// itself contain "=". A missing line gives a null that ends the parse through
					// the catch below.
					int numDevices = Integer.parseInt(value);
					lastScannedBluetoothDevices = new Vector<BluetoothDeviceInfo>();
					
					for (int i=0; i<numDevices; i++) {
						line = bufferedReader.readLine();
						splt = line.split("=", 2);
						key = splt[0];
						value = splt[1].replace("\r", "").replace("\n","");

						if (!key.equals("device " + (i+1) + " name")) {
							throw new Exception("Invalid settings file 0x03");
						}
						
						String name = value;
						
						line = bufferedReader.readLine();
						splt = line.split("=", 2);
						key = splt[0];
						value = splt[1].replace("\r", "").replace("\n","");
						
						if (!key.equals("device " + (i+1) + " address")) {
							throw new Exception("Invalid settings file 0x03");
						}
						
						lastScannedBluetoothDevices.add(new BluetoothDeviceInfo(name, value));
					}
				} else if (key.equals("sdisp1toSet")) {
					// The keys sdisp1toSet and sdisp2toSet map to rowsToSet and columnsToSet.
					rowsToSet = Integer.parseInt(value);
				} else if (key.equals("sdisp2toSet")) {
					columnsToSet = Integer.parseInt(value);
				} else if (key.equals("scantype")) {
					scanType = Integer.parseInt(value);
				} else {
					// Any unknown key stops reading the rest of the file, keeping values already
					// set.
					throw new Exception("Invalid settings file 0x01");
				}
			}
		} catch (Exception e) {
			
		}
	}

	public int getScanType() {
		return scanType;
		
	}
	
	/**
	 * Setters for the scan type and the row and column counts save at once. setDefaultLanguage and
	 * addLastScannedBluetoothDevice only change memory until the next Save().
	 */
	public void setScanType(int scanType) {
		this.scanType = scanType;
		Save();
	}
	
	public int getInitialRowsToSet() {
		return rowsToSet;
	}
	
	public int getInitialColumnsToSet() {
		return columnsToSet;
	}

	public void setInitialRowsToSet(int rowsToSet) {
		this.rowsToSet = rowsToSet;
		Save();
	}

	public void setInitialColumnsToSet(int columnsToSet) {
		this.columnsToSet = columnsToSet;
		Save();
	}

	public void addLastScannedBluetoothDevice(BluetoothDeviceInfo deviceInfo) {
		boolean foundDevice = false;
		for (int i=0; i<lastScannedBluetoothDevices.size(); i++) {
			// Matches on address only, so a known address with a new name is not added again; a
			// null deviceInfo never matches and is appended.
			if (deviceInfo != null && lastScannedBluetoothDevices.get(i).getDeviceAddress().equals(deviceInfo.getDeviceAddress())) {
				foundDevice = true;
				break;
			}
		}
		
		if (!foundDevice)
			lastScannedBluetoothDevices.add(deviceInfo);
	}
	
	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}
	
	public Vector<BluetoothDeviceInfo> getLastScannedBluetoothDevices() {
		// Returns the field itself, so changes made by the caller are what Save later writes.
		return lastScannedBluetoothDevices;
	}

	public void Save() {
		// MODE_PRIVATE replaces the previous file; failures are swallowed with no report to the
		// caller.
		try (FileOutputStream outputStream = context.openFileOutput("program.settings", Context.MODE_PRIVATE)) {
			OutputStreamWriter outputStreamWriter;
			BufferedWriter bufferedWriter;
			
			outputStreamWriter = new OutputStreamWriter(outputStream);
			bufferedWriter = new BufferedWriter(outputStreamWriter);
			
			// Every key written here is one the constructor accepts; the device count line comes
			// last, followed by its name and address pairs.
			bufferedWriter.write("language=" + defaultLanguage);
			bufferedWriter.newLine();
			
			bufferedWriter.write("sdisp1toSet=" + rowsToSet);
			bufferedWriter.newLine();

			bufferedWriter.write("sdisp2toSet=" + columnsToSet);
			bufferedWriter.newLine();
			
			bufferedWriter.write("scantype=" + scanType);
			bufferedWriter.newLine();
			
			bufferedWriter.write("bluetooth devices=" + lastScannedBluetoothDevices.size());
			bufferedWriter.newLine();
			
			for (int i=0; i<lastScannedBluetoothDevices.size(); i++) {
				
				String name = lastScannedBluetoothDevices.get(i).getDeviceName();
				bufferedWriter.write("device " + (i+1) + " name=" + name);
				bufferedWriter.newLine();

				String address = lastScannedBluetoothDevices.get(i).getDeviceAddress();
				bufferedWriter.write("device " + (i+1) + " address=" + address);
				bufferedWriter.newLine();
			}
			
			// Needed because the try closes only the FileOutputStream, which would not push out
			// text still held in the BufferedWriter.
			bufferedWriter.flush();
		} catch (Exception e) {
			
		}
	}
	
	
}

package com.syritia;

/**
 * Name and address of a Bluetooth device, as ProgramSettings keeps the last scanned ones.
 */
public class BluetoothDeviceInfo {
	protected String deviceName;
	protected String deviceAddress;

	public BluetoothDeviceInfo(String deviceName, String deviceAddress) {
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}
}

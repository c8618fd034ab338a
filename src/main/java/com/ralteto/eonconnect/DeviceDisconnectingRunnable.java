/*
 * Redraws the scanning screen on the UI thread while a device disconnects, optionally logging its
 * address.
 */
package com.ralteto.eonconnect;

import android.bluetooth.BluetoothDevice;

/**
 * UI thread, while the device disconnects: redraws the device list; the page hears of it with
 * deviceDisconnected.
 */
public class DeviceDisconnectingRunnable implements Runnable {
	private final ScanningActivity activity;
	private final BluetoothDevice device;

	public DeviceDisconnectingRunnable(ScanningActivity activity, BluetoothDevice device) {
		this.activity = activity;
		this.device = device;
	}

	@Override
	public void run() {
		// The address is logged only while the static debug switch, which LogStore's dialog
		// toggles, is on.
		if (ScanningActivity.debugEnabled) { activity.logMessage("Disconnecting: " + device.getAddress()); }
		activity.refreshUi();
	}
}

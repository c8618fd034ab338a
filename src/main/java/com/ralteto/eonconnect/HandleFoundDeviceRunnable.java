/*
 * Adds one scan result and its firmware versions to the scanning screen's list, then redraws the
 * list.
 */
package com.ralteto.eonconnect;

import android.bluetooth.BluetoothDevice;

/**
 * UI thread: adds a speaker that can join the network to the list of available devices.
 */
public class HandleFoundDeviceRunnable implements Runnable {
	private final ScanningActivity activity;
	private final BluetoothDevice device;
	private final int rssi;
	private final byte[] scanRecord;
	private final int firmwareRevisionMajor;
	private final int firmwareRevisionMinor;

	public HandleFoundDeviceRunnable(ScanningActivity activity, BluetoothDevice device, int rssi, byte[] scanRecord, int firmwareRevisionMajor, int firmwareRevisionMinor) {
		this.activity = activity;
		this.device = device;
		this.rssi = rssi;
		this.scanRecord = scanRecord;
		this.firmwareRevisionMajor = firmwareRevisionMajor;
		this.firmwareRevisionMinor = firmwareRevisionMinor;
	}

	@Override
	public void run() {
		// addDevice ignores a device already listed, so repeated advertisements from one speaker
		// keep a single row with its first versions.
		activity.listAdapter.addDevice(device, firmwareRevisionMajor, firmwareRevisionMinor);
		// Without this the list view would not show the new row; adapters must change and notify
		// on the UI thread.
		activity.listAdapter.notifyDataSetChanged();
	}
}

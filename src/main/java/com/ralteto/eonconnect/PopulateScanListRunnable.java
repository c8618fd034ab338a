/*
 * Runs on the UI thread: for every address and device in the given map it fetches the
 * application's connection and adds the device with its firmware major and minor to the list
 * adapter, then redraws once.
 */
package com.ralteto.eonconnect;

import android.bluetooth.BluetoothDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UI thread: lists the connected devices with their firmware versions.
 */
public class PopulateScanListRunnable implements Runnable {
	private final ScanningActivity activity;
	private final ConcurrentHashMap<String, BluetoothDevice> devices;

	public PopulateScanListRunnable(ScanningActivity activity, ConcurrentHashMap<String, BluetoothDevice> devices) {
		this.activity = activity;
		this.devices = devices;
	}

	@Override
	public void run() {
		JBLG4Application app = (JBLG4Application)activity.getApplicationContext();
		// Iterating a ConcurrentHashMap does not throw if another thread changes it meanwhile.
		for (Map.Entry<String, BluetoothDevice> entry : devices.entrySet()) {
			DeviceConnection c = app.getConnection(entry.getKey());
			activity.listAdapter.addDevice(entry.getValue(), c.getFirmwareMajor(), c.getFirmwareMinor());
		}
		activity.listAdapter.notifyDataSetChanged();
	}
}

/*
 * Only forwards the device and the fixed name "deviceConnecting" to the activity's
 * connectionEvent2JS. It keeps no state, so one instance is posted per event.
 */
package com.ralteto.eonconnect;

import android.bluetooth.BluetoothDevice;

/**
 * UI thread: reports to the page that the device is connecting.
 */
public class DeviceConnectingRunnable implements Runnable {
	private final ScanningActivity activity;
	private final BluetoothDevice device;

	public DeviceConnectingRunnable(ScanningActivity activity, BluetoothDevice device) {
		this.activity = activity;
		this.device = device;
	}

	@Override
	public void run() {
		activity.connectionEvent2JS(device, "deviceConnecting");
	}
}

/*
 * Carries one scan result to the UI thread and hands it to the scanning screen twice, with the
 * same values each time. The scan record array is passed on by reference, not copied.
 */
package com.ralteto.eonconnect;

import android.bluetooth.BluetoothDevice;

/**
 * UI thread, for each scan result: reports the advertiser to the page, then lets the screen
 * connect or list it.
 */
public class DeviceFoundRunnable implements Runnable {
	private final ScanningActivity activity;
	private final BluetoothDevice device;
	private final int rssi;
	private final byte[] scanRecord;
	private final int firmwareRevisionMajor;
	private final int firmwareRevisionMinor;

	public DeviceFoundRunnable(ScanningActivity activity, BluetoothDevice device, int rssi, byte[] scanRecord, int firmwareRevisionMajor, int firmwareRevisionMinor) {
		this.activity = activity;
		this.device = device;
		this.rssi = rssi;
		this.scanRecord = scanRecord;
		this.firmwareRevisionMajor = firmwareRevisionMajor;
		this.firmwareRevisionMinor = firmwareRevisionMinor;
	}

	@Override
	public void run() {
		// The advertiser is reported before handleFoundDevice may connect to it or list it.
		activity.handleAdvertisingDevice(device, rssi, scanRecord, firmwareRevisionMajor, firmwareRevisionMinor);
		activity.handleFoundDevice(device, rssi, scanRecord, firmwareRevisionMajor, firmwareRevisionMinor);
	}
}

/*
 * Loops until the activity's bleWrapper no longer reports bonding, then connects the device by its
 * address. Both steps run on the thread that runs this task.
 */
package com.ralteto.eonconnect;

import android.bluetooth.BluetoothDevice;

/**
 * Worker thread: waits for the pairing to end, then connects the device.
 */
public class BondWaitRunnable implements Runnable {
	private final ScanningActivity activity;
	private final BluetoothDevice device;

	public BondWaitRunnable(ScanningActivity activity, BluetoothDevice device) {
		this.activity = activity;
		this.device = device;
	}

	@Override
	public void run() {
		while (activity.bleWrapper.isBonding()) {
		}
		activity.connectInBackground(device.getAddress());
	}
}

/*
 * Calls startScan on the activity's BLE wrapper; it keeps no state and can be posted again for
 * each menu tap.
 */
package com.ralteto.eonconnect;

/**
 * UI thread: starts the scan the menu asked for.
 */
public class ScanStartMenuRunnable implements Runnable {
	private final ScanningActivity activity;

	public ScanStartMenuRunnable(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.bleWrapper.startScan();
	}
}

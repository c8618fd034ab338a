/*
 * Clears the wrapper's scanning flag first and then stops the scan, so the flag is already false
 * when stopScan runs.
 */
package com.ralteto.eonconnect;

/**
 * Main thread, when the scan period set by scheduleScan ends: stops the scan.
 */
public class ScanTimerRunnable implements Runnable {
	private final ScanningActivity activity;

	public ScanTimerRunnable(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.bleWrapper.setScanning(false);
		activity.bleWrapper.stopScan();
	}
}

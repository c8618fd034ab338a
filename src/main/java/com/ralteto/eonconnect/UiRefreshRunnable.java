/*
 * Clears the wrapper's scanning flag before stopping the scan. Then it tells the list adapter that
 * its data changed, so the list redraws with the devices found.
 */
package com.ralteto.eonconnect;

/**
 * Main thread, for the page's stopScanning: stops the scan (scanningOff follows) and redraws the list.
 */
public class UiRefreshRunnable implements Runnable {
	private final ScanningActivity activity;

	public UiRefreshRunnable(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.bleWrapper.setScanning(false);
		activity.bleWrapper.stopScan();
		activity.listAdapter.notifyDataSetChanged();
	}
}

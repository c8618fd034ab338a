/*
 * Only notifies the adapter so the list redraws with the devices found so far; nothing is cleared.
 */
package com.ralteto.eonconnect;

/**
 * UI thread, scan stopped from the menu: redraws the device list.
 */
public class ScanStopUiRunnable implements Runnable {
	private final ScanningActivity activity;

	public ScanStopUiRunnable(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.listAdapter.notifyDataSetChanged();
	}
}

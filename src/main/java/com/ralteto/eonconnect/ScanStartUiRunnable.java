/*
 * Removes all rows from the adapter and notifies it, so the list is empty when the new scan begins
 * adding devices.
 */
package com.ralteto.eonconnect;

/**
 * UI thread, scan started from the menu: empties the device list.
 */
public class ScanStartUiRunnable implements Runnable {
	private final ScanningActivity activity;

	public ScanStartUiRunnable(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.listAdapter.clear();
		activity.listAdapter.notifyDataSetChanged();
	}
}

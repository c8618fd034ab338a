/*
 * Only notifies the list adapter of a change so the list view redraws; no rows are added or
 * removed here.
 */
package com.ralteto.eonconnect;

/**
 * UI thread, the scan stopped before the speaker screen opens: redraws the device list.
 */
public class PeripheralForResultUiRunnable implements Runnable {
	private final ScanningActivity activity;

	public PeripheralForResultUiRunnable(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.listAdapter.notifyDataSetChanged();
	}
}

/*
 * Notifies the scanning list adapter that its data changed, so the list view redraws with the rows
 * it already holds.
 */
package com.ralteto.eonconnect;

/**
 * UI thread, the scan stopped before the speaker screen opens: redraws the device list.
 */
public class PeripheralUiRunnable implements Runnable {
	private final ScanningActivity activity;

	public PeripheralUiRunnable(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.listAdapter.notifyDataSetChanged();
	}
}

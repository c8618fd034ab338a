/*
 * Clears the scanning list adapter and notifies it, so the list view drops its rows at once.
 */
package com.ralteto.eonconnect;

/**
 * UI thread, on pause: empties the device list, so a resume shows fresh results.
 */
public class PauseUiRunnable implements Runnable {
	private final ScanningActivity activity;

	public PauseUiRunnable(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.listAdapter.clear();
		activity.listAdapter.notifyDataSetChanged();
	}
}

/*
 * Notifies the scanning list adapter so its rows are redrawn; it changes no data itself and must
 * run on the UI thread.
 */
package com.ralteto.eonconnect;

/**
 * UI thread: redraws the device list.
 */
public class RefreshUIRunnable implements Runnable {
	private final ScanningActivity activity;

	public RefreshUIRunnable(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.listAdapter.notifyDataSetChanged();
	}
}

/*
 * Clears every row from the list adapter and notifies it, so results from the coming scan start on
 * an empty list.
 */
package com.ralteto.eonconnect;

/**
 * UI thread, before a scan the page asked for: empties the device list.
 */
public class RescanUiRunnable implements Runnable {
	private final ScanningActivity activity;

	public RescanUiRunnable(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.listAdapter.clear();
		activity.listAdapter.notifyDataSetChanged();
	}
}

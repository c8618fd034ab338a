/*
 * Optionally clears the adapter, redraws it, then asks the activity to populate the list again;
 * with clearScanFirst false the existing rows are kept when populateScanList runs.
 */
package com.ralteto.eonconnect;

/**
 * UI thread: resets the device list (cleared first if asked) and lists the connected devices.
 */
public class ScanListResetRunnable implements Runnable {
	private final ScanningActivity activity;
	private final boolean clearScanFirst;

	public ScanListResetRunnable(ScanningActivity activity, boolean clearScanFirst) {
		this.activity = activity;
		this.clearScanFirst = clearScanFirst;
	}

	@Override
	public void run() {
		if (clearScanFirst) {
			activity.listAdapter.clear();
		}
		activity.listAdapter.notifyDataSetChanged();
		activity.populateScanList();
	}
}

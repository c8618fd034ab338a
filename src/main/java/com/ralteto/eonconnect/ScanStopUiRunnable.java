package com.ralteto.eonconnect;

/**
 * UI thread, scan stopped from the menu: marks it stopped and redraws the list.
 */
public class ScanStopUiRunnable implements Runnable {
	private final ScanningActivity activity;

	public ScanStopUiRunnable(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		((JBLG4Application)activity.getApplicationContext()).setScanning(false);
		activity.listAdapter.notifyDataSetChanged();
	}
}

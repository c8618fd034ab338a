/*
 * Carries a decision made elsewhere to the UI thread. When finishActivity is true it flags the
 * activity as stopping and then runs the platform's default back handling; when false it does
 * nothing.
 */
package com.ralteto.eonconnect;

/**
 * UI thread, on back: leaves the screen only when no device is connected.
 */
public class ActivityTerminationRunnable implements Runnable {
	private final ScanningActivity activity;
	private final boolean finishActivity;

	public ActivityTerminationRunnable(ScanningActivity activity, boolean finishActivity) {
		this.activity = activity;
		this.finishActivity = finishActivity;
	}

	@Override
	public void run() {
		if (finishActivity) {
			activity.setStopRequested(true);
			activity.callSuperOnBackPressed();
		}
	}
}

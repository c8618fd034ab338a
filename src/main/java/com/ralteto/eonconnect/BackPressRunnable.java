/*
 * Only sets the activity's cancelRequested flag; code reading that flag decides what cancelling
 * does.
 */
package com.ralteto.eonconnect;

/**
 * Marks the update as cancelled when back is pressed (Developer flavor only).
 */
class BackPressRunnable implements Runnable {
	private final FirmwareUpdateActivity activity;

	BackPressRunnable(FirmwareUpdateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.cancelRequested = true;
	}
}

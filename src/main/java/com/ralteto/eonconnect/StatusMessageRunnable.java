/*
 * Captures one fixed message at construction so a worker thread can hand it to the UI thread,
 * where only the activity's statusText view is written.
 */
package com.ralteto.eonconnect;

/**
 * Shows a status message of the transfer.
 */
class StatusMessageRunnable implements Runnable {
	private final FirmwareUpdateActivity activity;
	private final String message;

	StatusMessageRunnable(FirmwareUpdateActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void run() {
		activity.viewHolder.statusText.setText(message);
	}
}

/*
 * Sets the bar to 0, the percent text (if that view exists) to 0.00%, the status to Connecting...,
 * and disables the start button.
 */
package com.ralteto.eonconnect;

/**
 * Clears the display while the connection is checked; start stays disabled until connected.
 */
class ResetDisplayRunnable implements Runnable {
	private final FirmwareUpdateActivity activity;

	ResetDisplayRunnable(FirmwareUpdateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		FirmwareViewHolder views = activity.viewHolder;
		views.progressBar.setProgress(0);
		if (views.percentText != null) {
			views.percentText.setText("0.00%");
		}
		views.statusText.setText("Connecting...");
		views.startUpdateButton.setEnabled(false);
	}
}

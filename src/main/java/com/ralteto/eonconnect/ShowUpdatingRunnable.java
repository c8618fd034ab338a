/*
 * Sets the status line to Connection lost, resuming update... and disables the start button so a
 * second start cannot be pressed mid-update.
 */
package com.ralteto.eonconnect;

/**
 * Tells the user that the link was lost and the update will resume.
 */
class ShowUpdatingRunnable implements Runnable {
	private final FirmwareUpdateActivity activity;

	ShowUpdatingRunnable(FirmwareUpdateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.viewHolder.statusText.setText("Connection lost, resuming update...");
		activity.viewHolder.startUpdateButton.setEnabled(false);
	}
}

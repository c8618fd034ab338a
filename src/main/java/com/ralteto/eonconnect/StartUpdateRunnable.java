/*
 * Runs as a Runnable so the dialog can be built and shown on the UI thread that AlertDialog needs.
 * Cancel's null listener only dismisses the dialog, so the update never starts from that button.
 */
package com.ralteto.eonconnect;

import android.app.AlertDialog;

/**
 * Asks before flashing the image the speaker already runs; OK starts the update.
 */
class StartUpdateRunnable implements Runnable {
	private final FirmwareUpdateActivity activity;

	StartUpdateRunnable(FirmwareUpdateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		new AlertDialog.Builder(activity)
				.setMessage("The speaker already has this firmware. Update it again?")
				.setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startFirmwareUpdate())
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}

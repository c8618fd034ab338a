/*
 * Builds and shows a one-button alert on the activity's context; OK has no listener, so it only
 * closes the dialog. It must run on the UI thread because it creates a dialog.
 */
package com.ralteto.eonconnect;

import android.app.AlertDialog;

/**
 * UI thread: tells the user that the picked speaker is not supported.
 */
public class ConnectionFailedAlertRunnable implements Runnable {
	private final ScanningActivity activity;

	public ConnectionFailedAlertRunnable(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		new AlertDialog.Builder(activity.getContext())
			.setTitle("Connection failed")
			.setMessage("This speaker model is not supported.")
			.setPositiveButton("OK", null)
			.show();
	}
}

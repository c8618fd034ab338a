/*
 * Shows a short toast that the firmware update starts; Toast needs a thread with a Looper, such as
 * the UI thread.
 */
package com.ralteto.eonconnect;

import android.widget.Toast;

/**
 * UI thread: shows that the firmware update starts.
 */
public class FirmwareUpdateDevDialogRunnable implements Runnable {
	private final ScanningActivity activity;

	public FirmwareUpdateDevDialogRunnable(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Toast.makeText(activity, "Starting firmware update", Toast.LENGTH_SHORT).show();
	}
}

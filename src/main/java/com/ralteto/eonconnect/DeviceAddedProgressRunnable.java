/*
 * Shows a short "Connecting..." toast on the activity. It changes no state, and creating a toast
 * needs the UI thread.
 */
package com.ralteto.eonconnect;

import android.widget.Toast;

/**
 * UI thread: shows that the picked speaker is being connected.
 */
public class DeviceAddedProgressRunnable implements Runnable {
	private final ScanningActivity activity;

	public DeviceAddedProgressRunnable(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Toast.makeText(activity, "Connecting...", Toast.LENGTH_SHORT).show();
	}
}

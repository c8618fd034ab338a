/*
 * Shows a short Pairing... toast over the scanning screen; it must run on the UI thread and
 * reports nothing else.
 */
package com.ralteto.eonconnect;

import android.widget.Toast;

/**
 * UI thread: shows that pairing has started.
 */
public class ShowBondProgressRunnable implements Runnable {
	private final ScanningActivity activity;

	public ShowBondProgressRunnable(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Toast.makeText(activity, "Pairing...", Toast.LENGTH_SHORT).show();
	}
}

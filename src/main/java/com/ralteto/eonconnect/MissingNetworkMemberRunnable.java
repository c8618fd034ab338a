/*
 * Posted to the UI thread when a network member's address has no connection; it logs the address
 * when debugging is on and always shows it in a short toast.
 */
package com.ralteto.eonconnect;

import android.widget.Toast;

/**
 * UI thread: tells the user that a network member has no connection.
 */
public class MissingNetworkMemberRunnable implements Runnable {
	private final ScanningActivity activity;
	private final String address;

	public MissingNetworkMemberRunnable(ScanningActivity activity, String address) {
		this.activity = activity;
		this.address = address;
	}

	@Override
	public void run() {
		if (ScanningActivity.debugEnabled) { activity.logMessage("Network member not found: " + address); }
		Toast.makeText(activity, "Network member not found: " + address, Toast.LENGTH_SHORT).show();
	}
}

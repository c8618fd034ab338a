/*
 * Asks the application for a connection to the address using the given context, records it in the
 * activity's connectedDevices, then starts connecting. A null from the application ends the task,
 * logged only when debugging is on.
 */
package com.ralteto.eonconnect;

import android.content.Context;

/**
 * Worker thread: binds the device's connection to the screen, tracks it and connects it.
 */
public class ConnectInBackgroundRunnable implements Runnable {
	private final ScanningActivity activity;
	private final String address;
	private final Context context;

	public ConnectInBackgroundRunnable(ScanningActivity activity, String address, Context context) {
		this.activity = activity;
		this.address = address;
		this.context = context;
	}

	@Override
	public void run() {
		DeviceConnection c = ((JBLG4Application)activity.getApplicationContext()).connect(address, context);
		if (c == null) {
			if (ScanningActivity.debugEnabled) { activity.logMessage("connectInBackground: no connection for " + address); }
			return;
		}
		// An existing entry is left alone, so a second run for the same address keeps the first
		// connection in the map but still calls connect.
		if (!activity.connectedDevices.containsKey(address)) {
			activity.connectedDevices.put(address, c);
		}
		c.connect();
	}
}

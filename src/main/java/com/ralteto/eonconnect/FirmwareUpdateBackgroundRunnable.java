/*
 * Looks up the application's connection for an address and, when it holds a device, asks the
 * scanning screen to open the firmware update for it.
 */
package com.ralteto.eonconnect;

import android.app.Activity;

/**
 * Worker thread: opens the firmware update screen for a known device.
 */
public class FirmwareUpdateBackgroundRunnable implements Runnable {
	private final ScanningActivity activity;
	private final String address;
	private final Activity activityRef;

	public FirmwareUpdateBackgroundRunnable(ScanningActivity activity, String address, Activity activityRef) {
		this.activity = activity;
		this.address = address;
		this.activityRef = activityRef;
	}

	@Override
	public void run() {
		DeviceConnection c = ((JBLG4Application)activityRef.getApplicationContext()).getDeviceConnections().get(address);
		// An unknown address, or a connection without a device, does nothing and shows no message.
		if (c != null && c.getDevice() != null) {
			activity.openFirmwareUpdate(c.getDevice());
		}
	}
}

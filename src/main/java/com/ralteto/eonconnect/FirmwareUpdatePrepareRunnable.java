/*
 * Removes the device's pairing ahead of its firmware update, logging the address first when debug
 * logging is on.
 */
package com.ralteto.eonconnect;

/**
 * Worker thread, before the firmware update of a device that is bonding: removes its pairing, which
 * the caller waits for.
 */
public class FirmwareUpdatePrepareRunnable implements Runnable {
	private final ScanningActivity activity;
	private final DeviceConnection connection;

	public FirmwareUpdatePrepareRunnable(ScanningActivity activity, DeviceConnection connection) {
		this.activity = activity;
		this.connection = connection;
	}

	@Override
	public void run() {
		// The log line comes before the call, so it appears even if removeBond throws.
		if (ScanningActivity.debugEnabled) { activity.logMessage("Removing bond before firmware update: " + connection.getDeviceAddress()); }
		connection.removeBond();
	}
}

/*
 * Looks up the address in the application's connection map and asks that connection to disconnect;
 * an unknown address does nothing. The disconnect is only started here and finishes
 * asynchronously.
 */
package com.ralteto.eonconnect;

/**
 * Worker thread: disconnects the device; its deviceDisconnected event follows from the link.
 */
public class BackgroundTaskRunnable implements Runnable {
	private final ScanningActivity activity;
	private final String address;

	public BackgroundTaskRunnable(ScanningActivity activity, String address) {
		this.activity = activity;
		this.address = address;
	}

	@Override
	public void run() {
		DeviceConnection c = ((JBLG4Application)activity.getApplicationContext()).getDeviceConnections().get(address);
		if (c != null) {
			c.disconnect();
		}
	}
}

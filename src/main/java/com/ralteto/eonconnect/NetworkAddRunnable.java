package com.ralteto.eonconnect;

/**
 * UI thread, after the speaker took its member id: reports devicePaired.
 */
public class NetworkAddRunnable implements Runnable {
	private final ScanningActivity activity;
	private final String address;
	private final boolean networkAdd;
	private final DeviceConnection connection;

	public NetworkAddRunnable(ScanningActivity activity, String address, boolean networkAdd, DeviceConnection connection) {
		this.activity = activity;
		this.address = address;
		this.networkAdd = networkAdd;
		this.connection = connection;
	}

	@Override
	public void run() {
		// When networkAdd is false the runnable does nothing, so no event reaches the page; only a
		// true flag sends devicePaired for the connection's device.
		if (networkAdd) {
			activity.connectionEvent2JS(connection.getDevice(), "devicePaired");
		}
	}
}

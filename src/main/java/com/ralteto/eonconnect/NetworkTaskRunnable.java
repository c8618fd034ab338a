/*
 * Drops the address from the network list for the current mode, and if a connection exists writes
 * member id 0 to the speaker and reports the result to the page.
 */
package com.ralteto.eonconnect;

/**
 * Worker thread: removes the device from the selected network, here and on the speaker (member id
 * 0), and reports deviceUnPaired, or deviceNotUnPaired if it is still a member.
 */
public class NetworkTaskRunnable implements Runnable {
	private final ScanningActivity activity;
	private final String address;

	public NetworkTaskRunnable(ScanningActivity activity, String address) {
		this.activity = activity;
		this.address = address;
	}

	@Override
	public void run() {
		JBLG4Application app = (JBLG4Application)activity.getApplicationContext();
		int mode = app.getConnectionMode();
		app.removeNetworkAddress(address, mode);
		DeviceConnection c = app.getDeviceConnections().get(address);
		if (c != null) {
			c.writeFeature(c.featureNames.indexOf("FEATURE_NETWORK_MEMBER_ID"), new byte[] {0});
			// The slot is looked up after removal, so a result of 0 means the address is no longer
			// listed and gives deviceUnPaired; without a connection nothing is written or
			// reported.
			activity.connectionEvent2JS(c.getDevice(), app.findNetworkSlot(address, mode) == 0 ? "deviceUnPaired" : "deviceNotUnPaired");
		}
	}
}

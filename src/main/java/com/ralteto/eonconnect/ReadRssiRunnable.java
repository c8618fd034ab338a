/*
 * Writes the reading with a dB suffix into the activity's RSSI view, then passes the plain number
 * as text to sendRssiEvent.
 */
package com.ralteto.eonconnect;

/**
 * Shows a new RSSI reading and sends it to the page.
 */
class ReadRssiRunnable implements Runnable {
	private final FirmwareUpdateActivity activity;
	private final int rssi;

	ReadRssiRunnable(FirmwareUpdateActivity activity, int rssi) {
		this.activity = activity;
		this.rssi = rssi;
	}

	@Override
	public void run() {
		activity.peripheralRssiView.setText(rssi + " dB");
		activity.sendRssiEvent(String.valueOf(rssi));
	}
}

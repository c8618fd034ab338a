/*
 * Marks the firmware screen as connected on the UI thread.
 */
package com.ralteto.eonconnect;

/**
 * Shows the connected speaker and enables the start button unless an update runs.
 */
class GattConnectedRunnable implements Runnable {
	private final FirmwareUpdateActivity activity;

	GattConnectedRunnable(FirmwareUpdateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.peripheralNameView.setText(activity.deviceName);
		activity.peripheralAddressView.setText(activity.deviceAddress);
		activity.peripheralStatusView.setText("Connected");
		activity.viewHolder.statusText.setText("Connected");
		// Start stays disabled while speaker.updateInProgress is true, so the button is not
		// offered during a running upload.
		activity.viewHolder.startUpdateButton.setEnabled(!activity.speaker.updateInProgress);
	}
}

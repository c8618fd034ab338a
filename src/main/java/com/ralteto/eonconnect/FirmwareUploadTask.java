/*
 * Restarts an upload in a fixed order: it waits for the previous transfer to stop and reset, then
 * starts again.
 */
package com.ralteto.eonconnect;

/**
 * Restarts an interrupted upload from block 0 once the speaker is connected again. Runs off the UI thread.
 */
class FirmwareUploadTask implements Runnable {
	private final FirmwareUpdateActivity activity;

	FirmwareUploadTask(FirmwareUpdateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.waitForUpdateThenReset();
		activity.startFirmwareUpdate();
	}
}

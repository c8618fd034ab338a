/*
 * Drives the block upload from a worker thread and finishes the screen only when the transfer is
 * complete.
 */
package com.ralteto.eonconnect;

/**
 * Sends the image block by block through DeviceConnection, off the UI thread. When every block is
 * sent it finishes the activity on the UI thread with result 0. A cancel, a reset or a lost link
 * ends it early.
 */
class FirmwareWriteTask implements Runnable {
	private final FirmwareUpdateActivity activity;

	FirmwareWriteTask(FirmwareUpdateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		DeviceConnection speaker = activity.speaker;
		// All the work is in the condition: each pass sends one block, and the loop ends when
		// writeNextBlock fails or the update flag clears.
		while (speaker.updateInProgress && !activity.cancelRequested && speaker.writeNextBlock()) {
		}
		// An early exit leaves the screen open, and cancelAllowed is not set.
		if (speaker.isTransferComplete()) {
			activity.cancelAllowed = true;
			activity.runOnUiThread(activity::finishWithResult);
		}
	}
}

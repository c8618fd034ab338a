/*
 * Reposts itself every 200 ms through the activity's handler until the speaker is neither
 * connecting nor waiting for a block acknowledgement, then finishes the screen. Setting
 * updateCancelled makes writeNextBlock refuse any further block.
 */
package com.ralteto.eonconnect;

/**
 * Deferred cancel: stops the transfer and finishes once the speaker is no longer busy or writing.
 */
class CancelUpdateRunnable implements Runnable {
	private final FirmwareUpdateActivity activity;

	CancelUpdateRunnable(FirmwareUpdateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		DeviceConnection speaker = activity.speaker;
		activity.cancelRequested = true;
		speaker.setUpdateCancelled(true);
		if (speaker.isBusy() || speaker.isWriting()) {
			activity.handler.postDelayed(this, 200);
		} else {
			activity.finishWithResult();
		}
	}
}

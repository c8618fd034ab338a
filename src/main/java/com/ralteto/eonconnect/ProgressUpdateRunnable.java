/*
 * Runs on the UI thread with a time and byte count fixed when it was posted, while the block
 * counts are read live from the activity's speaker.
 */
package com.ralteto.eonconnect;

/**
 * Shows the share of blocks sent on the progress bar and as a percentage.
 */
class ProgressUpdateRunnable implements Runnable {
	private final FirmwareUpdateActivity activity;
	private final long elapsedTimeMilliseconds;
	private final long writtenBytes;

	ProgressUpdateRunnable(FirmwareUpdateActivity activity, long elapsedTimeMilliseconds, long writtenBytes) {
		this.activity = activity;
		this.elapsedTimeMilliseconds = elapsedTimeMilliseconds;
		this.writtenBytes = writtenBytes;
	}

	@Override
	public void run() {
		DeviceConnection speaker = activity.speaker;
		FirmwareViewHolder views = activity.viewHolder;
		// Example: 150 of 600 blocks gives 25.0, shown as 25.00%; with no total the bar stays at 0
		// instead of dividing by zero.
		double percent = speaker.totalBlockCount > 0 ? 100.0 * speaker.sentBlockCount / speaker.totalBlockCount : 0;
		views.progressBar.setProgress((int) percent);
		if (views.percentText != null) {
			views.percentText.setText(String.format("%.2f%%", percent));
		}
		// The elapsed time view is written under the bytes view's check, so the layout must have
		// both or neither.
		if (views.bytesWrittenText != null) {
			views.elapsedTimeText.setText(elapsedTimeMilliseconds + " ms");
			views.bytesWrittenText.setText(String.valueOf(writtenBytes));
		}
	}
}

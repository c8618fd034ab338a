/*
 * Same steps as the connect reset, except the status reads Restarting update...: progress 0,
 * percent text 0.00% when that view exists, and the start button disabled.
 */
package com.ralteto.eonconnect;

/**
 * Clears the progress shown before an interrupted upload restarts.
 */
class ResetUiRunnable implements Runnable {
	private final FirmwareUpdateActivity activity;

	ResetUiRunnable(FirmwareUpdateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		FirmwareViewHolder views = activity.viewHolder;
		views.progressBar.setProgress(0);
		if (views.percentText != null) {
			views.percentText.setText("0.00%");
		}
		views.statusText.setText("Restarting update...");
		views.startUpdateButton.setEnabled(false);
	}
}

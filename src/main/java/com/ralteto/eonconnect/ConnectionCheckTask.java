/*
 * Polls every 100 ms in the background and calls connect on each pass. connect returns at once
 * while a connect is running, so a new attempt starts only after the previous one has closed or
 * timed out. Readiness means connected with the state already read. Null results, from a finishing
 * screen or an interrupt, leave the UI untouched.
 */
package com.ralteto.eonconnect;

import android.os.AsyncTask;

/**
 * Connects the speaker if needed, asking again after each connect timeout, until the link is up and
 * the state read, or the screen is finishing. Then it shows the label given, enables start and sets
 * the activity ready, which ends waitForUpdateThenReset.
 */
class ConnectionCheckTask extends AsyncTask<String, Void, String> {
	private final FirmwareUpdateActivity activity;

	ConnectionCheckTask(FirmwareUpdateActivity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... labels) {
		DeviceConnection speaker = activity.speaker;
		while (!ready(speaker) && !activity.isFinishing()) {
			speaker.connect();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		return ready(speaker) ? labels[0] : null;
	}

	private static boolean ready(DeviceConnection speaker) {
		return speaker.isConnected() && !speaker.isBusy();
	}

	@Override
	protected void onPostExecute(String label) {
		if (label != null) {
			activity.viewHolder.statusText.setText(label);
			// Start stays disabled while a transfer is running, so a reconnect during an update
			// cannot enable a second one.
			activity.viewHolder.startUpdateButton.setEnabled(!activity.speaker.updateInProgress);
			activity.setReady(true);
		}
	}
}

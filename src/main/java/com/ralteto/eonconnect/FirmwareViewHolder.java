/*
 * Groups the firmware screen's widgets so the activity and its runnables share one set of
 * references.
 */
package com.ralteto.eonconnect;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Views of the firmware screen, bound by FirmwareUpdateActivity.onCreate. Those of the other flavor stay null.
 */
class FirmwareViewHolder {
	/**
	 * Back reference to the screen that owns these views.
	 */
	final FirmwareUpdateActivity activity;
	TextView firmwareFileText;
	Button chooseImageButton;
	ProgressBar progressBar;
	Button startUpdateButton;
	/**
	 * Shared by both flavors; GattConnectedRunnable writes it and startUpdateButton without a null
	 * check.
	 */
	TextView statusText;
	// Developer flavor
	TextView elapsedTimeText;
	TextView otaElapsedTimeText;
	TextView throughputText;
	TextView crcText;
	TextView sequenceText;
	TextView bytesWrittenText;
	// Production flavor
	TextView speakerModelText;
	TextView currentFirmwareText;
	TextView candidateFirmwareText;
	TextView percentText;

	FirmwareViewHolder(FirmwareUpdateActivity activity) {
		this.activity = activity;
	}
}

/*
 * Keeps the app's log in one growing buffer behind a single process-wide instance. append and
 * getLogText synchronize on it, so readers always get a consistent snapshot.
 */
package com.ralteto.eonconnect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's log: lines appended from any thread, read by the logger screen and the log export.
 */
public class LogStore {
	private static final LogStore instance = new LogStore();
	private final StringBuilder logText = new StringBuilder();

	public static LogStore getInstance() {
		return instance;
	}

	public synchronized void append(String line) {
		// No newline is added, so callers supply their own line endings.
		logText.append(line);
	}

	public synchronized String getLogText() {
		return logText.toString();
	}

	/**
	 * Called by a screen that shows the log; with configure, a dialog there switches debug logging.
	 */
	public void attach(Context context, boolean configure) {
		if (configure) {
			new AlertDialog.Builder(context)
				.setTitle("Log")
				.setMultiChoiceItems(new String[] { "Debug logging" }, new boolean[] { ScanningActivity.debugEnabled },
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							// The static flag is written directly, so the change applies from the
							// next debug check, even before OK is pressed.
							ScanningActivity.debugEnabled = isChecked;
						}
					})
				.setPositiveButton("OK", null)
				.show();
		}
	}
}

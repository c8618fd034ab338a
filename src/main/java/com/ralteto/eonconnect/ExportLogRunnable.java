/*
 * Exports the shared log on the UI thread. It writes a snapshot of LogStore's text to fileName
 * plus .txt in the app-specific external files directory, then shows the path or the error in a
 * dialog.
 */
package com.ralteto.eonconnect;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * UI thread: writes the log to fileName.txt in the app's external files folder and shows where.
 */
public class ExportLogRunnable implements Runnable {
	private final ScanningActivity activity;
	private final String fileName;
	private final Context context;

	public ExportLogRunnable(ScanningActivity activity, String fileName, Context context) {
		this.activity = activity;
		this.fileName = fileName;
		this.context = context;
	}

	@Override
	public void run() {
		File file = new File(context.getExternalFilesDir(null), fileName + ".txt");
		String message;
		// try-with-resources closes the stream even when the write fails, and an existing file of
		// that name is overwritten.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(LogStore.getInstance().getLogText().getBytes());
			message = "Log saved to " + file.getPath();
		} catch (IOException e) {
			message = "Log not saved: " + e.getMessage();
		}
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
	}
}

/*
 * Forwards the page's request to the scanning activity's uiExportLog and logs any exception
 * instead of passing it on. The constructor's cast requires a ScanningActivity and throws
 * otherwise, outside run's try.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

/**
 * "saveDebugLog": exports the debug log to a file, asking for storage permission first.
 */
public class DebugLogSaveTask implements Runnable {
    private final ScanningActivity activity;

    public DebugLogSaveTask(JBLG4Plugin plugin, Activity activity) {
        this.activity = (ScanningActivity) activity;
    }

    @Override
    public void run() {
        try {
            activity.uiExportLog();
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in DebugLogSaveTask");
        }
    }
}

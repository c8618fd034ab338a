/*
 * Hands the page's request to the scanning screen's showScanLayout, then logs and swallows any
 * exception. The activity passed in must be a ScanningActivity, because the constructor's cast
 * throws otherwise, outside the try.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

/**
 * "showAvailableDevices": scans and shows the list of speakers in range under the page.
 * Runs on the UI thread.
 */
public class AvailableDevicesShowTask implements Runnable {
    private final ScanningActivity activity;

    public AvailableDevicesShowTask(JBLG4Plugin plugin, Activity activity) {
        this.activity = (ScanningActivity) activity;
    }

    @Override
    public void run() {
        try {
            activity.showScanLayout();
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in AvailableDevicesShowTask");
        }
    }
}

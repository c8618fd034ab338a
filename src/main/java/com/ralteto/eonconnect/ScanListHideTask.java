/*
 * Handles hideScanList by setting the list layout to GONE, which takes it out of the layout so the
 * page fills the space; a failure, such as a null layout, is only logged at debug level.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;
import android.view.View;

/**
 * "hideScanList": hides the list of speakers in range, so the page takes the screen again.
 * Runs on the UI thread.
 */
public class ScanListHideTask implements Runnable {
    private final ScanningActivity activity;

    public ScanListHideTask(JBLG4Plugin plugin, Activity activity) {
        this.activity = (ScanningActivity) activity;
    }

    @Override
    public void run() {
        try {
            activity.listViewLayout.setVisibility(View.GONE);
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in ScanListHideTask");
        }
    }
}

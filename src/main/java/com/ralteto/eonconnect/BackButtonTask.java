/*
 * Routes the page's back request into the scanning activity's own onBackPressed, so it gets the
 * same handling as that method. Exceptions are logged, and the constructor requires a
 * ScanningActivity.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

/**
 * "backButtonPressed": the scanning screen's back handling, which leaves only when no speaker
 * is connected.
 */
public class BackButtonTask implements Runnable {
    private final ScanningActivity activity;

    public BackButtonTask(JBLG4Plugin plugin, Activity activity) {
        this.activity = (ScanningActivity) activity;
    }

    @Override
    public void run() {
        try {
            activity.onBackPressed();
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in BackButtonTask");
        }
    }
}

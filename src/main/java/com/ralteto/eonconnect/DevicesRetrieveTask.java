/*
 * Handles the page's device retrieval request by having the scanning screen update and report
 * connection states; any exception, including a failed activity cast, is only logged.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

/**
 * "retrieveDevices": reports to the page which speakers and network members are connected.
 */
public class DevicesRetrieveTask implements Runnable {
    private final ScanningActivity activity;

    public DevicesRetrieveTask(JBLG4Plugin plugin, Activity activity) {
        this.activity = (ScanningActivity) activity;
    }

    @Override
    public void run() {
        try {
            activity.updateDeviceConnectionStates();
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in DevicesRetrieveTask");
        }
    }
}

/*
 * Handles retrieveNetworkListDevices by handing the work to the scanning activity; the constructor
 * casts the given activity, so it must be a ScanningActivity or construction throws
 * ClassCastException.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

/**
 * "retrieveNetworkListDevices": reports the members of the active network, connected or not.
 */
public class NetworkListRetrieveTask implements Runnable {
    private final ScanningActivity activity;

    public NetworkListRetrieveTask(JBLG4Plugin plugin, Activity activity) {
        this.activity = (ScanningActivity) activity;
    }

    @Override
    public void run() {
        try {
            activity.retrieveNetworkListDevices();
        } catch (Exception exc) {
            // Failures inside the activity's call are logged at debug level and swallowed.
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in NetworkListRetrieveTask");
        }
    }
}

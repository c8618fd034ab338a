/*
 * Handles networkRelease by passing deviceAddress to the scanning activity's startNetworkTask; a
 * missing key throws JSONException, which is logged and ends the call without any event.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

/**
 * "networkRelease": takes the speaker ("deviceAddress") out of the active network, as
 * deviceDeleteFromNetwork does (deviceUnPaired, or deviceNotUnPaired).
 */
public class NetworkReleaseTask implements Runnable {
    private final ScanningActivity activity;
    private final JSONObject object;

    public NetworkReleaseTask(JBLG4Plugin plugin, Activity activity, JSONObject object) {
        this.activity = (ScanningActivity) activity;
        this.object = object;
    }

    @Override
    public void run() {
        try {
            // The constructor's cast means this task must be built with a ScanningActivity.
            activity.startNetworkTask(object.getString("deviceAddress"));
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in NetworkReleaseTask");
        }
    }
}

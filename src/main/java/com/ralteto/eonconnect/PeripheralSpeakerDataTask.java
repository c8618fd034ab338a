/*
 * Casts the given activity to PeripheralActivity and starts its worker, but only when the activity
 * already holds a connection in bleWrapper.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

/**
 * "getSpeakerData" on the speaker screen: starts the worker that sends the connected speaker's data
 * as a getSpeakerData event, and its RSSI.
 */
public class PeripheralSpeakerDataTask implements Runnable {
    private final PeripheralActivity activity;

    public PeripheralSpeakerDataTask(JBLG4Plugin plugin, Activity activity) {
        this.activity = (PeripheralActivity) activity;
    }

    @Override
    public void run() {
        try {
            // With no connection the call does nothing, so the page gets no reply.
            if (activity.bleWrapper != null) {
                activity.startWorker();
            }
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in PeripheralSpeakerDataTask");
        }
    }
}

/*
 * Handles the page's firmware request. If the plugin's current activity is the speaker screen, it
 * asks that screen to start the update; any other screen is ignored and exceptions are only
 * logged.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

/**
 * "firmwareUpdateActivity": opens the firmware screen for the speaker shown. Runs on the pool,
 * since the speaker screen waits there for the speaker's link to drop.
 */
public class FirmwareUpdateTask implements Runnable {
    private final JBLG4Plugin plugin;

    public FirmwareUpdateTask(JBLG4Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        try {
            Activity activity = plugin.cordova.getActivity();
            // The instanceof check avoids a ClassCastException when another screen is in front.
            if (activity instanceof PeripheralActivity) {
                ((PeripheralActivity) activity).startFirmwareUpdate();
            }
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in FirmwareUpdateTask");
        }
    }
}

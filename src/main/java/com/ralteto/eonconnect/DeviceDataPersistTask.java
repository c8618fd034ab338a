/*
 * Persists speaker settings: the speaker screen's connection keeps its current speaker data first,
 * so the application's save that follows includes it.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

/**
 * "persistDeviceData": writes the speakers' settings to storage: the page's values (friendly
 * name, ...) and each speaker's data that DeviceConnection keeps there, first the speaker screen's
 * current data.
 */
public class DeviceDataPersistTask implements Runnable {
    private final JBLG4Plugin plugin;

    public DeviceDataPersistTask(JBLG4Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        try {
            // If the current activity is not a PeripheralActivity, the cast throws and the catch
            // only logs it, so nothing is saved.
            Activity activity = plugin.cordova.getActivity();
            ((PeripheralActivity) activity).bleWrapper.keepSpeakerData();
            ((JBLG4Application) activity.getApplicationContext()).saveDeviceSettings();
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in DeviceDataPersistTask");
        }
    }
}

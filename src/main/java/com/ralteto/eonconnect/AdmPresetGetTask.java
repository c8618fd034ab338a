/*
 * Turns a recall request into a feature command: it looks up the recall feature's index in the
 * connected speaker's feature list and writes the slot string as its value. Nothing is sent unless
 * the plugin's current activity is a PeripheralActivity. Failures are logged and swallowed.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

/**
 * "getADMPreset": makes the speaker recall ADM slot position (feature FEATURE_ADM_RECALL); its
 * notification then brings a fresh getSpeakerData event.
 */
public class AdmPresetGetTask implements Runnable {
    private final JBLG4Plugin plugin;
    private final String position;

    public AdmPresetGetTask(JBLG4Plugin plugin, String position) {
        this.plugin = plugin;
        this.position = position;
    }

    @Override
    public void run() {
        try {
            Activity activity = plugin.cordova.getActivity();
            // The plugin's activity may be another screen, and then the request is dropped without
            // any event.
            if (activity instanceof PeripheralActivity) {
                PeripheralActivity peripheral = (PeripheralActivity) activity;
                int index = peripheral.bleWrapper.featureNames.indexOf("FEATURE_ADM_RECALL");
                peripheral.setFeatureValue(new FeatureCommand("FEATURE_ADM_RECALL", index), position);
            }
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in AdmPresetGetTask");
        }
    }
}

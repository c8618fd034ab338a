/*
 * Applies a page request to set one speaker feature. It looks the name up in the connection's
 * featureNames, wraps name and index in a FeatureCommand, and hands the raw value string to the
 * speaker screen.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

/**
 * "setFeature": writes the page's value for the named feature to the speaker. The feature's index
 * is the name's place in DeviceConnection.featureNames; an unknown name is only logged.
 */
public class FeatureSetTask implements Runnable {
    private final String feature;
    private final PeripheralActivity activity;
    private final String value;

    public FeatureSetTask(JBLG4Plugin plugin, String feature, Activity activity, String value) {
        this.feature = feature;
        this.activity = (PeripheralActivity) activity;
        this.value = value;
    }

    @Override
    public void run() {
        try {
            // indexOf compares with equals and returns the first match, so names must match
            // exactly, including case; -1 means unknown.
            int index = activity.bleWrapper.featureNames.indexOf(feature);
            if (index < 0) {
                Log.d("JBLG4Plugin", "Unknown feature: " + feature);
            } else {
                activity.setFeatureValue(new FeatureCommand(feature, index), value);
            }
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in FeatureSetTask");
        }
    }
}

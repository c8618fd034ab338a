/*
 * Sends the store command for a preset slot to the speaker screen given at construction. It uses
 * the store feature's index in that screen's feature list and passes the slot as a string;
 * exceptions inside run are logged.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

/**
 * "setADMPreset": the name is already stored by the plugin; this makes the speaker store its
 * current settings in ADM slot position (feature FEATURE_ADM_STORE).
 */
public class AdmPresetSetTask implements Runnable {
    private final String positionString;
    private final PeripheralActivity activity;

    public AdmPresetSetTask(JBLG4Plugin plugin, String positionString, Activity activity, int position) {
        this.positionString = positionString;
        // Precondition: activity is a PeripheralActivity; otherwise this cast throws here, outside
        // run's try, so the error reaches the creator.
        this.activity = (PeripheralActivity) activity;
    }

    @Override
    public void run() {
        try {
            int index = activity.bleWrapper.featureNames.indexOf("FEATURE_ADM_STORE");
            activity.setFeatureValue(new FeatureCommand("FEATURE_ADM_STORE", index), positionString);
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in AdmPresetSetTask");
        }
    }
}

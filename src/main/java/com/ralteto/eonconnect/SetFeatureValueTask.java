/*
 * Encodes the string for the command's feature index through the connection, writes it, and
 * refreshes the activity's view whether the write worked or not.
 */
package com.ralteto.eonconnect;

import android.util.Log;

/**
 * Writes a feature value to the speaker, then refreshes the view.
 */
public class SetFeatureValueTask implements Runnable {
    private final PeripheralActivity activity;
    private final FeatureCommand command;
    private final String value;

    public SetFeatureValueTask(PeripheralActivity activity, FeatureCommand command, String value) {
        this.activity = activity;
        this.command = command;
        this.value = value;
    }

    @Override
    public void run() {
        DeviceConnection connection = activity.bleWrapper;
        try {
            // A false return is logged only with logging on; an exception from encoding or writing
            // is logged at debug level and the refresh below still runs.
            if (!connection.writeFeature(command.index, connection.encodeFeature(command.index, value))
                    && PeripheralActivity.loggingEnabled) {
                activity.logMessage("ERROR: writing " + command + " = " + value + " failed");
            }
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in SetFeatureValueTask");
        }
        activity.refreshView();
    }
}

package com.ralteto.eonconnect;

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
        if (!connection.writeFeature(command.index, connection.encodeFeature(command.index, value))
                && PeripheralActivity.loggingEnabled) {
            activity.logMessage("ERROR: writing " + command + " = " + value + " failed");
        }
        activity.refreshView();
    }
}

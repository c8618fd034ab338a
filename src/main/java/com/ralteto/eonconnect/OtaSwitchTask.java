/*
 * Disconnects the speaker, spins until the connection reports it is down, and only then posts
 * startFirmwareUpdate to the UI thread, so the update never starts while the old link is still up.
 */
package com.ralteto.eonconnect;

/**
 * Ends the speaker's link so that the firmware update can take the speaker over, then starts the
 * update from the UI thread.
 */
public class OtaSwitchTask implements Runnable {
    private final PeripheralActivity activity;

    public OtaSwitchTask(PeripheralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (PeripheralActivity.loggingEnabled) {
            activity.logMessage("Switching to OTA mode");
        }
        activity.bleWrapper.disconnect();
        while (activity.bleWrapper.isConnected()) {
            // Wait here until the device disconnects.
        }
        activity.runOnUiThread(activity::startFirmwareUpdate);
    }
}

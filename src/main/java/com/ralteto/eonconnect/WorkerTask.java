/*
 * Asks for RSSI only while the wrapper reports a connection, so no GATT read is made without a
 * link. sendSpeakerData runs on every pass, connected or not.
 */
package com.ralteto.eonconnect;

/**
 * Asks the link's RSSI (its answer is reported by RssiUpdateTask) and reports the speaker's data
 * to the page, off the UI thread.
 */
public class WorkerTask implements Runnable {
    private final PeripheralActivity activity;

    public WorkerTask(PeripheralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.bleWrapper.isConnected()) {
            activity.bleWrapper.getGatt().readRemoteRssi();
        }
        activity.sendSpeakerData();
    }
}

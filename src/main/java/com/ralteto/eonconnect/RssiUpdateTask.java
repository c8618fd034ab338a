/*
 * Keeps the text in rssiText so a later view refresh can show it even when the RSSI view is
 * missing now, then reports the number to the page.
 */
package com.ralteto.eonconnect;

/**
 * Shows a new RSSI value and reports it to the page.
 */
public class RssiUpdateTask implements Runnable {
    private final PeripheralActivity activity;
    private final int rssi;

    public RssiUpdateTask(PeripheralActivity activity, int rssi) {
        this.activity = activity;
        this.rssi = rssi;
    }

    @Override
    public void run() {
        activity.rssiText = rssi + " dB";
        if (activity.rssiView != null) {
            activity.rssiView.setText(activity.rssiText);
        }
        activity.reportRssi(String.valueOf(rssi));
    }
}

/*
 * Writes the text into statusView when the layout has one; otherwise it goes to the activity's
 * logMessage, so the text always ends up somewhere.
 */
package com.ralteto.eonconnect;

/**
 * Shows a status text in the status view, or logs it when there is no such view.
 */
public class ShowStatusTask implements Runnable {
    private final PeripheralActivity activity;
    private final String errorString;

    public ShowStatusTask(PeripheralActivity activity, String errorString) {
        this.activity = activity;
        this.errorString = errorString;
    }

    @Override
    public void run() {
        if (activity.statusView != null) {
            activity.statusView.setText(errorString);
        } else {
            activity.logMessage(errorString);
        }
    }
}

/*
 * Reacts on the UI thread to a new speaker link.
 */
package com.ralteto.eonconnect;

/**
 * Runs on the UI thread when the speaker's link is up: shows the state and starts the worker that
 * reports the speaker's data.
 */
public class GattConnectedTask implements Runnable {
    private final PeripheralActivity activity;

    public GattConnectedTask(PeripheralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A missing status view is skipped, while the menu is still rebuilt and the worker
        // started.
        if (activity.statusView != null) {
            activity.statusView.setText("Connected");
        }
        // invalidateOptionsMenu makes Android rebuild the menu, so its items match the new link
        // state.
        activity.invalidateOptionsMenu();
        activity.startWorker();
    }
}

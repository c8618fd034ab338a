/*
 * Refreshes the speaker screen after a link change.
 */
package com.ralteto.eonconnect;

/**
 * Shows the link state read from the connection and refreshes the menu and the list.
 */
public class GattDisconnectTask implements Runnable {
    private final PeripheralActivity activity;

    public GattDisconnectTask(PeripheralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.statusView != null) {
            // The text comes from the connection's current state, not the event, so a link that is
            // already back up shows Connected.
            activity.statusView.setText(activity.bleWrapper.isConnected() ? "Connected" : "Disconnected");
        }
        activity.invalidateOptionsMenu();
        // Checked because the service list adapter may not exist yet.
        if (activity.serviceAdapter != null) {
            activity.serviceAdapter.notifyDataSetChanged();
        }
    }
}

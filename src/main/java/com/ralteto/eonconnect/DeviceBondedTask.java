/*
 * Updates only the views that exist, skipping a null name or status view. It then invalidates the
 * options menu so the activity builds it again.
 */
package com.ralteto.eonconnect;

/**
 * Marks the speaker as bonded: its name turns green and the status says so.
 */
public class DeviceBondedTask implements Runnable {
    private final PeripheralActivity activity;

    public DeviceBondedTask(PeripheralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.peripheralNameView != null) {
            activity.peripheralNameView.setTextColor(0xFF66FF66);
        }
        if (activity.statusView != null) {
            activity.statusView.setText("Bonded");
        }
        activity.invalidateOptionsMenu();
    }
}

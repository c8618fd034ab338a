/*
 * Puts a write's description, such as the connection's success or failure text, into the
 * activity's status view. The null check lets it run on an activity that has no status view.
 */
package com.ralteto.eonconnect;

/**
 * Shows the description of a completed write in the status view, when there is one.
 */
public class CharacteristicWriteTask implements Runnable {
    private final PeripheralActivity activity;
    private final String description;

    public CharacteristicWriteTask(PeripheralActivity activity, String description) {
        this.activity = activity;
        this.description = description;
    }

    @Override
    public void run() {
        if (activity.statusView != null) {
            activity.statusView.setText(description);
        }
    }
}

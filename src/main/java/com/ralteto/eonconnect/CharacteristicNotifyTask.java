/*
 * Reruns the activity's refreshView. It carries no data, so the view is rebuilt from the
 * activity's current state.
 */
package com.ralteto.eonconnect;

/**
 * Refreshes the view after a notification.
 */
public class CharacteristicNotifyTask implements Runnable {
    private final PeripheralActivity activity;

    public CharacteristicNotifyTask(PeripheralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshView();
    }
}

/*
 * Asks Android to rebuild the speaker screen's options menu so its items match the current link
 * state.
 */
package com.ralteto.eonconnect;

/**
 * Refreshes the menu after the link state changed.
 */
public class GattStateChangedTask implements Runnable {
    private final PeripheralActivity activity;

    public GattStateChangedTask(PeripheralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.invalidateOptionsMenu();
    }
}

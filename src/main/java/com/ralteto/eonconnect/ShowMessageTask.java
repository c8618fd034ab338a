/*
 * Shows the given text for Toast.LENGTH_SHORT over the peripheral activity; Toast needs a thread
 * with a Looper, so post it to the UI thread.
 */
package com.ralteto.eonconnect;

import android.widget.Toast;

/**
 * Shows a message as a toast.
 */
public class ShowMessageTask implements Runnable {
    private final PeripheralActivity activity;
    private final String message;

    public ShowMessageTask(PeripheralActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Handles peripheralActivity: it reads deviceAddress, checks that the application's connection for
 * it holds a device, and only then asks the scanning activity to open that speaker's screen.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

/**
 * "peripheralActivity": opens the speaker screen for the speaker ("deviceAddress"), if it is known.
 */
public class PeripheralOpenTask implements Runnable {
    private final ScanningActivity activity;
    private final JSONObject object;

    public PeripheralOpenTask(JBLG4Plugin plugin, Activity activity, JSONObject object) {
        this.activity = (ScanningActivity) activity;
        this.object = object;
    }

    @Override
    public void run() {
        try {
            String address = object.getString("deviceAddress");
            // An address without a known device is ignored silently; any exception, such as a
            // missing key, is logged at debug level.
            if (((JBLG4Application) activity.getApplicationContext()).getConnection(address).getDevice() != null) {
                activity.openPeripheralByAddress(address);
            }
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in PeripheralOpenTask");
        }
    }
}

/*
 * Turns a speaker's EQ+ reply into a status text.
 */
package com.ralteto.eonconnect;

/**
 * Shows whether the speaker reported EQ+ on or off.
 */
public class EqPlusChangeTask implements Runnable {
    private final PeripheralActivity activity;
    private final byte[] returnData;

    public EqPlusChangeTask(PeripheralActivity activity, byte[] returnData) {
        this.activity = activity;
        this.returnData = returnData;
    }

    @Override
    public void run() {
        // Only a first byte of exactly 1 means on; any other value shows off, and an empty array
        // throws.
        activity.showStatus(returnData[0] == 1 ? "EQ+ on" : "EQ+ off");
    }
}

/*
 * Shows Preset followed by the first byte of the speaker's reply; a Java byte is signed, so 0x80
 * to 0xFF print as -128 to -1, and an empty array throws.
 */
package com.ralteto.eonconnect;

/**
 * Shows the preset the speaker reported.
 */
public class PresetChangeTask implements Runnable {
    private final PeripheralActivity activity;
    private final byte[] returnData;

    public PresetChangeTask(PeripheralActivity activity, byte[] returnData) {
        this.activity = activity;
        this.returnData = returnData;
    }

    @Override
    public void run() {
        activity.showStatus("Preset " + returnData[0]);
    }
}

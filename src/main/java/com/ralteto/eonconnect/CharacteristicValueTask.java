/*
 * Stores its arguments and passes them unchanged, in the same order, to the activity's
 * handleCharacteristicValue. That method runs on whatever thread runs this task, which is how a
 * value from a Bluetooth callback reaches the UI thread.
 */
package com.ralteto.eonconnect;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Hands a characteristic value to the activity on the UI thread.
 */
public class CharacteristicValueTask implements Runnable {
    private final PeripheralActivity activity;
    private final BluetoothGattCharacteristic characteristic;
    private final String featureName;
    private final int properties;
    private final byte[] aData;
    private final String aStr;

    public CharacteristicValueTask(PeripheralActivity activity, BluetoothGattCharacteristic characteristic,
            String featureName, int properties, byte[] aData, String aStr) {
        this.activity = activity;
        this.characteristic = characteristic;
        this.featureName = featureName;
        this.properties = properties;
        this.aData = aData;
        this.aStr = aStr;
    }

    @Override
    public void run() {
        activity.handleCharacteristicValue(characteristic, featureName, properties, aData, aStr);
    }
}

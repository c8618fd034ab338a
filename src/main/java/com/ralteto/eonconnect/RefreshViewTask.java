/*
 * Reads the name, model id and firmware from the activity's connection and writes them, with the
 * stored rssiText, into the peripheral views, then redraws the service list.
 */
package com.ralteto.eonconnect;

/**
 * Shows the speaker's name, model, firmware version and RSSI in the views that exist.
 */
public class RefreshViewTask implements Runnable {
    private final PeripheralActivity activity;

    public RefreshViewTask(PeripheralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DeviceConnection connection = activity.bleWrapper;
        // Only the name view is checked; the model, firmware and RSSI views must exist whenever it
        // does.
        if (activity.peripheralNameView != null) {
            activity.peripheralNameView.setText(connection.getDevice().getName());
            activity.modelNumberView.setText(String.valueOf(connection.getModelId()));
            activity.firmwareVersionView.setText(connection.getFirmwareMajor() + "." + connection.getFirmwareMinor());
            activity.rssiView.setText(activity.rssiText);
        }
        if (activity.serviceAdapter != null) {
            activity.serviceAdapter.notifyDataSetChanged();
        }
    }
}

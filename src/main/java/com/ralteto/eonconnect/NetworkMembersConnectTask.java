/*
 * Handles connectNetworkMembers: for each of the four network slots in the current connection mode
 * it looks up the stored address and its connection, and starts a background connect for those in
 * state 100 while the application runs.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

/**
 * "connectNetworkMembers": starts a background connect for every idle member of the active
 * network, as a found member is connected.
 */
public class NetworkMembersConnectTask implements Runnable {
    private final ScanningActivity activity;

    public NetworkMembersConnectTask(JBLG4Plugin plugin, Activity activity) {
        this.activity = (ScanningActivity) activity;
    }

    @Override
    public void run() {
        try {
            JBLG4Application app = (JBLG4Application) activity.getApplicationContext();
            // Slots are numbered 1 to 4; an empty slot returns null and is skipped.
            for (int slot = 1; slot <= 4; slot++) {
                String address = app.getNetworkAddress(slot, app.getConnectionMode());
                if (address == null) {
                    continue;
                }
                DeviceConnection connection = app.getConnection(address);
                if (connection.getConnectionState() == 100 && JBLG4Application.getRunning()) {
                    // The state moves to 101 before connecting, so a repeat run of this task does
                    // not start a second connect for the same member.
                    connection.setConnectionState(101);
                    activity.connectInBackground(address);
                }
            }
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in NetworkMembersConnectTask");
        }
    }
}

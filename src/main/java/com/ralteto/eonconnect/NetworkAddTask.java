/*
 * Handles the page's networkAdd call: it reads deviceAddress from the JSON, records it in the
 * application's network list for the current connection mode, and on the scanning screen also asks
 * the activity to make the speaker a member.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

/**
 * "networkAdd": stores the speaker ("deviceAddress") in the active network, then, on the scanning
 * screen, makes it a member on the speaker itself.
 */
public class NetworkAddTask implements Runnable {
    private final Activity activity;
    private final JSONObject object;

    public NetworkAddTask(JBLG4Plugin plugin, Activity activity, JSONObject object) {
        this.activity = activity;
        this.object = object;
    }

    @Override
    public void run() {
        try {
            String address = object.getString("deviceAddress");
            JBLG4Application app = (JBLG4Application) activity.getApplicationContext();
            // Stored before the activity check, so the address is kept even when another screen is
            // in front.
            app.addNetworkAddress(address, app.getConnectionMode());
            if (activity instanceof ScanningActivity) {
                ((ScanningActivity) activity).addNetworkMember(address);
            }
        } catch (Exception exc) {
            // A missing deviceAddress (JSONException) or any other failure is only logged; nothing
            // goes back to the page.
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in NetworkAddTask");
        }
    }
}

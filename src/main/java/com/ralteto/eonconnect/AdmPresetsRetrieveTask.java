/*
 * Reads the stored ADM preset names from the application and reports each existing one to the page
 * as its own event, in slot order. A slot with a null name sends nothing, so the page gets between
 * zero and five events. An exception stops the loop and is logged.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

/**
 * "retrieveADMPresets": sends one retrieveADMPresets event (presetIndex, presetName) for every
 * stored ADM preset name, slots 0 to 4.
 */
public class AdmPresetsRetrieveTask implements Runnable {
    private final JBLG4Plugin plugin;
    private final Activity activity;

    public AdmPresetsRetrieveTask(JBLG4Plugin plugin, Activity activity) {
        this.plugin = plugin;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            JBLG4Application app = (JBLG4Application) activity.getApplicationContext();
            for (int i = 0; i <= 4; i++) {
                String name = app.getAdminName(i);
                if (name != null) {
                    JSONObject event = new JSONObject();
                    event.put("eventType", "retrieveADMPresets");
                    // The index goes out as a string; for example, slot 3 becomes "3".
                    event.put("presetIndex", "" + i);
                    event.put("presetName", name);
                    plugin.reportEvent(event);
                }
            }
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in AdmPresetsRetrieveTask");
        }
    }
}

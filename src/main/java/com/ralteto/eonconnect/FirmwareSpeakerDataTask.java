/*
 * Answers the page's speaker data request on the firmware screen. Nothing is sent while the screen
 * has no speaker, and exceptions, including a failed cast, are only logged.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.util.Log;

/**
 * "getSpeakerData" on the firmware screen: sends the speaker's data as a getSpeakerData event.
 */
public class FirmwareSpeakerDataTask implements Runnable {
    private final FirmwareUpdateActivity activity;

    public FirmwareSpeakerDataTask(JBLG4Plugin plugin, Activity activity) {
        this.activity = (FirmwareUpdateActivity) activity;
    }

    @Override
    public void run() {
        try {
            if (activity.speaker != null) {
                activity.sendSpeakerData();
            }
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in FirmwareSpeakerDataTask");
        }
    }
}

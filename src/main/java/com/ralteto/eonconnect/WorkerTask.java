package com.ralteto.eonconnect;

/**
 * Reports the speaker's data to the page, off the UI thread.
 */
public class WorkerTask implements Runnable {
    private final PeripheralActivity activity;

    public WorkerTask(PeripheralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.sendSpeakerData();
    }
}

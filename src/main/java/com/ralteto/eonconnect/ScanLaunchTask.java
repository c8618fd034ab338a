/*
 * Starts the activity described by the intent given at construction, on whatever thread runs it;
 * the delay comes from the code that schedules it.
 */
package com.ralteto.eonconnect;

import android.content.Intent;

/**
 * Main thread, 7 s after the splash page loaded: opens the scanning screen.
 */
public class ScanLaunchTask implements Runnable {
    private final SplashScreenActivity activity;
    private final Intent intent;

    public ScanLaunchTask(SplashScreenActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}

/*
 * Copies the logger screen's logText field into its console view without reading LogStore again.
 */
package com.ralteto.eonconnect;

/**
 * UI thread: shows the log text read at creation.
 */
public class LogConsoleRefreshTask implements Runnable {
    private final LoggerActivity activity;

    public LogConsoleRefreshTask(LoggerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.consoleView.setText(activity.logText);
    }
}

/*
 * An AsyncTask in three steps: onPreExecute loads the page on the UI thread, doInBackground picks
 * the status text, and onPostExecute shows it on the UI thread.
 */
package com.ralteto.eonconnect;

import android.os.AsyncTask;

/**
 * Loads the speaker page into the web view, then shows the link state; the argument is the state
 * shown when the speaker is not connected.
 */
public class PeripheralSetupTask extends AsyncTask<String, Void, String> {
    private final PeripheralActivity activity;

    public PeripheralSetupTask(PeripheralActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        String url = activity.assetBaseUrl + JBLG4Application.getBackpanelPage();
        if (PeripheralActivity.loggingEnabled) {
            activity.logMessage("webView.loadUrl(): " + url);
        }
        activity.webView.loadUrl(url);
    }

    @Override
    protected String doInBackground(String... status) {
        // Only status[0] is read, so execute must get at least one string; if the link is up that
        // string is replaced by Connected.
        return activity.bleWrapper.isConnected() ? "Connected" : status[0];
    }

    @Override
    protected void onPostExecute(String status) {
        // A layout without a status view simply shows nothing.
        if (activity.statusView != null) {
            activity.statusView.setText(status);
        }
    }
}

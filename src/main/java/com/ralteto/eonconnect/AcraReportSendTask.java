/*
 * Asks ACRA to produce a report with no crash behind it. Any exception from the reporter is logged
 * under the JBLG4Plugin tag and swallowed, so the caller never sees it.
 */
package com.ralteto.eonconnect;

import android.util.Log;

import org.acra.ACRA;

/**
 * "sendACRAreport": asks ACRA for a report in its configured mode (DIALOG: the user confirms and
 * may comment before it is sent). The app keeps running.
 */
public class AcraReportSendTask implements Runnable {

    public AcraReportSendTask(JBLG4Plugin plugin) {
    }

    @Override
    public void run() {
        try {
            // A null exception becomes "Report requested by developer".
            ACRA.getErrorReporter().handleException(null);
        } catch (Exception exc) {
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in AcraReportSendTask");
        }
    }
}

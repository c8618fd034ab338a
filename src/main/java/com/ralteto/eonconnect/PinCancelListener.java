/*
 * On Cancel it closes the dialog and then calls removeDialog with id 2, which discards the managed
 * dialog so it is built anew next time.
 */
package com.ralteto.eonconnect;

import android.content.DialogInterface;

/**
 * Cancels the PIN dialog and drops it, so it opens empty next time.
 */
public class PinCancelListener implements DialogInterface.OnClickListener {
    private final PeripheralActivity activity;

    public PinCancelListener(PeripheralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        activity.removeDialog(2);
    }
}

/*
 * On OK it runs the shared check from FirstPinWatcher on both fields; an empty result means the
 * entries pass, otherwise the returned text is shown through the activity.
 */
package com.ralteto.eonconnect;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Checks the PIN entries again on OK and shows what is wrong with them.
 */
public class PinConfirmListener implements DialogInterface.OnClickListener {
    private final PeripheralActivity activity;
    private final EditText pin1;
    private final EditText pin2;

    public PinConfirmListener(PeripheralActivity activity, EditText pin1, EditText pin2) {
        this.activity = activity;
        this.pin1 = pin1;
        this.pin2 = pin2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String problem = FirstPinWatcher.check(pin1, pin2);
        // Nothing is shown when the entries pass.
        if (!problem.isEmpty()) {
            activity.showMessage(problem);
        }
    }
}

/*
 * Adds nothing to FirstPinWatcher; it passes the activity, both PIN fields and the problem view
 * on, so both fields share one check.
 */
package com.ralteto.eonconnect;

import android.widget.EditText;
import android.widget.TextView;

/**
 * Checks the PIN entries as the second one changes, as {@link FirstPinWatcher} does.
 */
public class SecondPinWatcher extends FirstPinWatcher {

    public SecondPinWatcher(PeripheralActivity activity, EditText pin1, EditText pin2, TextView problem) {
        super(activity, pin1, pin2, problem);
    }
}

/*
 * Validates the PIN dialog's two entries on every change to the first. The check rejects anything
 * that is not exactly six ASCII digits, then requires the second entry to match. The result text
 * both fills the problem label and decides whether the dialog's OK button is enabled.
 */
package com.ralteto.eonconnect;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Checks the PIN entries as the first one changes: the problem is shown, and OK is enabled only
 * for two equal 6-digit PINs.
 */
public class FirstPinWatcher implements TextWatcher {
    private final PeripheralActivity activity;
    private final EditText pin1;
    private final EditText pin2;
    private final TextView problem;

    public FirstPinWatcher(PeripheralActivity activity, EditText pin1, EditText pin2, TextView problem) {
        this.activity = activity;
        this.pin1 = pin1;
        this.pin2 = pin2;
        this.problem = problem;
    }

    /**
     * Returns what is wrong with the entries, or "" when they are valid.
     */
    static String check(EditText pin1, EditText pin2) {
        String pin = pin1.getText().toString();
        // matches must cover the whole string, so "12345" and "1234567" both fail before the
        // entries are compared.
        if (!pin.matches("\\d{6}")) {
            return "The PIN must have 6 digits";
        }
        return pin.equals(pin2.getText().toString()) ? "" : "The PINs differ";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = check(pin1, pin2);
        problem.setText(text);
        // Before the dialog is shown, the field is null or getButton returns null; then only the
        // label is updated.
        if (activity.passwordDialog != null) {
            Button ok = activity.passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (ok != null) {
                ok.setEnabled(text.isEmpty());
            }
        }
    }
}

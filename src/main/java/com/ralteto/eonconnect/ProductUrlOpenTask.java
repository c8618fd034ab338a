/*
 * Handles openProductURL by parsing the product_url string resource and starting an ACTION_VIEW
 * intent for it.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * "openProductURL": opens the product page (string product_url) in the browser.
 */
public class ProductUrlOpenTask implements Runnable {
    private final Activity activity;

    public ProductUrlOpenTask(JBLG4Plugin plugin, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.product_url))));
        } catch (Exception exc) {
            // If no app can handle the intent, startActivity throws ActivityNotFoundException,
            // which is logged here.
            Log.d("JBLG4Plugin", "Exception: " + exc.getMessage() + ", in ProductUrlOpenTask");
        }
    }
}

/*
 * A fixed three-row adapter: the update methods write row 0, 1 or 2 as two strings joined by a
 * space, and each write posts notifyDataSetChanged to the UI thread so the list redraws.
 */
package com.ralteto.eonconnect;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Feeds the service list three rows: the status, the last data value and the last feature value.
 */
public class ServiceListAdapter extends BaseAdapter {
    private final PeripheralActivity activity;
    private final String[] rows = {"", "", ""};

    public ServiceListAdapter(PeripheralActivity activity) {
        this.activity = activity;
    }

    public void updateStatus(String status, String detail) {
        setRow(0, status + " " + detail);
    }

    public void updateDataValue(String hex, String text) {
        setRow(1, hex + " " + text);
    }

    public void updateFeatureValue(String hex, String text) {
        setRow(2, hex + " " + text);
    }

    /**
     * May be called from any thread; the array write happens on the caller's thread while the
     * redraw runs later on the UI thread.
     */
    private void setRow(int row, String text) {
        rows[row] = text;
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public Object getItem(int position) {
        return rows[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled TextView is reused; any other view, or null, gets a new TextView.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        view.setText(rows[position]);
        return view;
    }
}

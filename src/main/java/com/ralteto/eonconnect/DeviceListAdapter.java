/*
 * Backs the scanning screen's device list with three parallel lists of devices and major and minor
 * firmware versions. They stay aligned by position because they are always added to and cleared
 * together. Each row is a plain TextView showing name and address, reused when the list view
 * passes one back.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices listed on the scanning screen, one row each (name and address), with their firmware
 * versions at the same positions. Used on the UI thread only.
 */
public class DeviceListAdapter extends BaseAdapter {
	private final Activity activity;
	private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	/**
	 * Public so callers can read a device's firmware at the same position as getDevice; adding or
	 * removing here directly would break the alignment.
	 */
	public final List<Integer> majorVersions = new ArrayList<Integer>();
	public final List<Integer> minorVersions = new ArrayList<Integer>();

	public DeviceListAdapter(Activity activity) {
		this.activity = activity;
	}

	/** Adds a device once; a listed address is kept as it is. */
	public void addDevice(BluetoothDevice device, int firmwareMajor, int firmwareMinor) {
		// BluetoothDevice.equals compares addresses, so a repeated scan of one speaker keeps the
		// firmware versions from its first sighting.
		if (!devices.contains(device)) {
			devices.add(device);
			majorVersions.add(firmwareMajor);
			minorVersions.add(firmwareMinor);
		}
	}

	/** The device at a position, or null outside the list. */
	public BluetoothDevice getDevice(int position) {
		return (position >= 0 && position < devices.size()) ? devices.get(position) : null;
	}

	public void clear() {
		devices.clear();
		majorVersions.clear();
		minorVersions.clear();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return getDevice(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (convertView instanceof TextView) ? (TextView)convertView : new TextView(activity);
		// Unlike getDevice this indexes directly, relying on the list view asking only for
		// positions below getCount.
		BluetoothDevice device = devices.get(position);
		row.setText(device.getName() + "\n" + device.getAddress());
		row.setPadding(24, 24, 24, 24);
		return row;
	}
}

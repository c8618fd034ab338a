/*
 * Defines the callback contract between DeviceConnection and the screen that currently owns it.
 * setGattListener swaps the receiver, and DefaultConnectionContext is the receiver that ignores
 * everything. DeviceConnection calls these methods from its scan and GATT callbacks, its connect
 * timeout, and the thread driving a firmware transfer. Implementations that touch views must
 * therefore post to the UI thread.
 */
package com.ralteto.eonconnect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * Receives what a DeviceConnection sees: scanning, the link's moments, GATT values and the
 * firmware transfer's progress. Calls arrive off the UI thread.
 */
public interface BleGattListener {
	void uiScanningOn();

	void uiScanningOff();

	/**
	 * Called only for scan results carrying COMPANY_ID manufacturer data of at least two bytes;
	 * the last two arguments are those bytes read unsigned, from 0 to 255.
	 */
	void uiDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, int firmwareRevisionMajor, int firmwareRevisionMinor);

	void uiDeviceConnecting(BluetoothGatt gatt, BluetoothDevice device);

	/**
	 * Called after the speaker's state has been read and saved, not when the GATT link first comes
	 * up.
	 */
	void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device);

	void uiDeviceDisconnecting(BluetoothGatt gatt, BluetoothDevice device);

	/**
	 * Called only when the connection was connected or connecting, so dropping an idle connection
	 * stays silent.
	 */
	void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device);

	/**
	 * The connection has already closed itself when this arrives; gatt is the handle it held
	 * before closing.
	 */
	void uiDeviceConnectTimeout(BluetoothGatt gatt, BluetoothDevice device);

	void uiClientKeyVerificationError(BluetoothGatt gatt, BluetoothDevice device);

	void uiDevicesDiscovered(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services);

	void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			List<BluetoothGattCharacteristic> chars);

	/** Every notification of a characteristic. */
	void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic);

	/** A value read or notified, and the acknowledged write of a firmware block. */
	void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String strValue, int intValue, byte[] rawValue, String timestamp);

	/**
	 * Covers writes other than firmware blocks. A failed write of any characteristic goes to
	 * uiFailedWrite instead, with the GATT status in the description.
	 */
	void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String description);

	void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String description);

	void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi);

	/** After each firmware block: time since the transfer started and the bytes written. */
	void uiProgressUpdate(long progress, long dataSizeBytes);

	void uiStatusMessage(BluetoothGatt gatt, String status);

	void uiStatusUpdate(String first, String second);
}

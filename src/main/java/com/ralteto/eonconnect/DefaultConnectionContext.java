/*
 * Implements every BleGattListener callback as an empty body, so a DeviceConnection's unchecked
 * listener calls always have a target. Until a screen passes itself to setGattListener, scan
 * results, link changes, values, write results and progress go nowhere. The connection's own state
 * still changes, because DeviceConnection updates its fields before calling the listener.
 */
package com.ralteto.eonconnect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * The listener of a connection no screen has taken over yet: it ignores every event.
 */
public class DefaultConnectionContext implements BleGattListener {
	@Override
	public void uiScanningOn() {
	}

	@Override
	public void uiScanningOff() {
	}

	/**
	 * The scan callback has already stored the device in the application before this call, so
	 * found devices are kept even here.
	 */
	@Override
	public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, int firmwareRevisionMajor, int firmwareRevisionMinor) {
	}

	@Override
	public void uiDeviceConnecting(BluetoothGatt gatt, BluetoothDevice device) {
	}

	/**
	 * The connection is already marked paired with its timeout cancelled, so ignoring this leaves
	 * the link usable.
	 */
	@Override
	public void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device) {
	}

	@Override
	public void uiDeviceDisconnecting(BluetoothGatt gatt, BluetoothDevice device) {
	}

	@Override
	public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
	}

	/**
	 * The connection has closed itself before this call, and nothing here reconnects it.
	 */
	@Override
	public void uiDeviceConnectTimeout(BluetoothGatt gatt, BluetoothDevice device) {
	}

	@Override
	public void uiClientKeyVerificationError(BluetoothGatt gatt, BluetoothDevice device) {
	}

	@Override
	public void uiDevicesDiscovered(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {
	}

	@Override
	public void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			List<BluetoothGattCharacteristic> chars) {
	}

	@Override
	public void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic) {
	}

	/**
	 * The connection has already parsed and saved a state read before this call; only the notice
	 * is dropped.
	 */
	@Override
	public void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String strValue, int intValue, byte[] rawValue, String timestamp) {
	}

	@Override
	public void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String description) {
	}

	/**
	 * Failed writes are dropped silently as well; nothing retries them.
	 */
	@Override
	public void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String description) {
	}

	@Override
	public void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi) {
	}

	@Override
	public void uiProgressUpdate(long progress, long dataSizeBytes) {
	}

	@Override
	public void uiStatusMessage(BluetoothGatt gatt, String status) {
	}

	@Override
	public void uiStatusUpdate(String first, String second) {
	}
}

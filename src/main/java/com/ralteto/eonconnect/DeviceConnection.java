/*
 * Wraps one BluetoothGatt link and the LE scanner for a speaker. The connect path runs in order:
 * connect closes any old handle, arms a main-looper timeout and opens the GATT.
 * onConnectionStateChange then starts discovery, onServicesDiscovered picks the characteristics,
 * enables notifications and reads the state, and onCharacteristicRead parses and saves it before
 * reporting the link as connected. Feature notifications update speakerData in place, and
 * broadcasts feed the bonding flag and link loss. A firmware transfer is driven by repeated
 * writeNextBlock calls, with acknowledgements coming in through setWriteAcknowledged and resyncs
 * through processCharacteristic.
 */
package com.ralteto.eonconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ralteto.eonconnect.BleDefinedUUIDs.Characteristic;
import com.ralteto.eonconnect.BleDefinedUUIDs.Service;

/**
 * One speaker's link, or the scan (the connection kept under "SCANNING"), and what the screens do
 * with it. Listener calls come on the Bluetooth threads.
 * <p>
 * The protocol with the speaker; numbers are little-endian unless said otherwise:
 * <ul>
 * <li>Advertisement: manufacturer data of COMPANY_ID holds the firmware major and minor; other
 * results are not reported.</li>
 * <li>JBL_READ_LONG reads the state, SpeakerData.LENGTH bytes at SpeakerData's offsets, then the
 * firmware major and minor. Volume: 1 byte; delay: 4 bytes, samples at 48 kHz; gains and Qs:
 * signed 16 bits, hundredths; frequencies: 16 bits, Hz; id, name (11 chars and a 0), flags, preset,
 * polarity: bytes.</li>
 * <li>Feature command (written to JBL_WRITE_SHORT) and feature notification (JBL_READ_SHORT),
 * 9 bytes: 0, 0, 0, the index in featureNames (2 bytes, big-endian), the parameter (4 bytes; the
 * field takes its first bytes). The speaker applies a command and notifies it back.
 * FEATURE_ADM_STORE keeps the settings in slot parameter[0]; FEATURE_ADM_RECALL loads them back and
 * notifies every field, FEATURE_PRESETS last.</li>
 * <li>Firmware: OTA_NEW_IMAGE takes the image size (4 bytes); OTA_NEW_IMAGE_TU_CONTENT takes blocks:
 * a sequence number (2 bytes), then the BLOCK image bytes from sequence * BLOCK. The speaker drops a
 * block out of sequence and notifies the sequence it expects on OTA_EXPECTED_IMAGE_TU_SEQ_NUMBER
 * (2 bytes). Writing 1 to OTA_IMAGE ends the session: after a complete image the speaker restarts on
 * it (the link drops) and then reports the image's version, its first two bytes, in its
 * advertisement and state.</li>
 * </ul>
 */
public class DeviceConnection {
	public static final int COMPANY_ID = 0xFFFF;
	/**
	 * Holds the number of image bytes per firmware block; a block write is at most 2 + BLOCK
	 * bytes.
	 */
	public static final int BLOCK = 16;
	/**
	 * Sets how long the timeout waits while still connecting; discovery and the state read must
	 * both finish within it.
	 */
	static final int CONNECT_TIMEOUT_MS = 10000;
	/**
	 * Static, so it is loaded from the assets once and shared by every connection. A failed load
	 * is not cached, so the next call tries again.
	 */
	private static byte[] image;

	private final Context context;
	private volatile BleGattListener listener;
	/**
	 * Bound to the main looper, so the timeout runs on the UI thread whatever thread called
	 * connect.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothAdapter adapter;
	private volatile BluetoothGatt gatt;
	private volatile BluetoothDevice device;
	private volatile String deviceAddress = "";
	private volatile BluetoothDevice scanAndConnectDevice;
	/**
	 * Only connect (101) and close or linkLost (100) change connectionState in this class, apart
	 * from setConnectionState.
	 */
	private volatile int firmwareMajor, firmwareMinor, connectionState = 100;
	/**
	 * connected means the GATT link is up; connecting spans from connect to the state read; paired
	 * means the state was read. close and linkLost clear all three together.
	 */
	private volatile boolean connected, connecting, paired, bonding, autoConnect;
	private volatile BluetoothGattCharacteristic writeCharacteristic, newImageCharacteristic, imageCharacteristic;
	/**
	 * Records the context each updateReceiver registration used, by key, so a key registers at
	 * most once and unregisters with the same context.
	 */
	private final Map<String, Context> receiverContexts = new ConcurrentHashMap<String, Context>();

	/**
	 * Replaced on every state read and changed in place by feature notifications and
	 * setSpeakerFlag.
	 */
	public volatile SpeakerData speakerData = new SpeakerData();
	public volatile BluetoothGattCharacteristic dataCharacteristic, featureCharacteristic, firmwareCharacteristic;
	/**
	 * Gives each feature name the index sent in feature commands; indexOf gives -1 for a name not
	 * in the list.
	 */
	public List<String> featureNames = SpeakerData.FEATURES;

	// Firmware transfer
	public volatile boolean updateInProgress, transferStopped;
	/**
	 * lastBlockIndex is the last acknowledged block, or -1. prepareUpdate, writeNextBlock and
	 * processCharacteristic keep sentBlockCount equal to lastBlockIndex + 1.
	 */
	public volatile int totalBlockCount, sentBlockCount, lastBlockIndex = -1, writeCount, errorCount;
	public volatile long elapsedTime;
	/**
	 * Holds the next block to write; it is read as unsigned, so blocks 0 to 65535 can be
	 * addressed.
	 */
	private volatile short sequence;
	/**
	 * resynced is set by an expected-sequence notification during a block write, so that write
	 * does not move the sequence past the speaker's request.
	 */
	private volatile boolean resetRequested, readyForUpdate, updateCancelled, writeAcknowledged, writing, resynced;
	private volatile long transferStart;

	public final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (isMine(intent)) {
				// Stays true while the latest broadcast to this receiver for this device is a
				// pairing request; any other action clears it.
				bonding = BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction());
			}
		}
	};

	public final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (isMine(intent)) {
				// Only the bonding state sets the flag; bonded or none clears it, which ends a
				// wait on isBonding.
				bonding = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0) == BluetoothDevice.BOND_BONDING;
			}
		}
	};

	/** Bluetooth switched off ends the link. */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Only the off state counts; turning on and the intermediate states leave the link
			// alone.
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_OFF) {
				// gatt may already be null here; linkLost reports only when the link was up or
				// coming up.
				linkLost(gatt);
			}
		}
	};

	private final Runnable timeout = () -> {
		if (connecting) {
			// Captures the handle before close clears it, so the listener is told which GATT timed
			// out. If the state read finished first, connecting is false and nothing happens.
			BluetoothGatt g = gatt;
			close();
			listener.uiDeviceConnectTimeout(g, device);
		}
	};

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			ScanRecord record = result.getScanRecord();
			// A result without a parsed record is ignored, like one with missing or short
			// manufacturer data.
			byte[] version = record == null ? null : record.getManufacturerSpecificData(COMPANY_ID);
			if (version == null || version.length < 2) {
				return;
			}
			BluetoothDevice d = result.getDevice();
			// Stored in the app before the listener hears of it, so the device can later be looked
			// up by address.
			app().putDevice(d.getAddress(), d);
			// The bytes are masked to read 0 to 255; for example, byte 0xC8 gives 200 rather than
			// -56.
			listener.uiDeviceFound(d, result.getRssi(), record.getBytes(), version[0] & 0xFF, version[1] & 0xFF);
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt = g;
				// connected is set before discovery, so writes can be issued from here on. paired
				// and uiDeviceConnected wait for the state read.
				connected = true;
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// After close the flags are already clear, so a late disconnect callback reports
				// nothing.
				linkLost(g);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			// Called even when neither service exists. Then no characteristic is set and no state
			// is read, so connecting stays true and the connect ends by timeout.
			listener.uiDevicesDiscovered(g, device, g.getServices());
			BluetoothGattService ota = g.getService(Service.OTA_SERVICE);
			if (ota != null) {
				listener.uiCharacteristicForService(g, device, ota, ota.getCharacteristics());
				firmwareCharacteristic = ota.getCharacteristic(Characteristic.OTA_NEW_IMAGE_TU_CONTENT_CHARACTERISTIC);
				newImageCharacteristic = ota.getCharacteristic(Characteristic.OTA_NEW_IMAGE_CHARACTERISTIC);
				imageCharacteristic = ota.getCharacteristic(Characteristic.OTA_IMAGE_CHARACTERISTIC);
				// Expected-sequence notifications arrive in onCharacteristicChanged and go to the
				// listener; only a call to processCharacteristic applies them.
				g.setCharacteristicNotification(ota.getCharacteristic(Characteristic.OTA_EXPECTED_IMAGE_TU_SEQ_NUMBER_CHARACTERISTIC), true);
			}
			BluetoothGattService speakerService = g.getService(Service.JBL_SERVICE);
			if (speakerService != null) {
				listener.uiCharacteristicForService(g, device, speakerService, speakerService.getCharacteristics());
				dataCharacteristic = speakerService.getCharacteristic(Characteristic.JBL_READ_LONG_CHARACTERISTIC);
				featureCharacteristic = speakerService.getCharacteristic(Characteristic.JBL_READ_SHORT_CHARACTERISTIC);
				writeCharacteristic = speakerService.getCharacteristic(Characteristic.JBL_WRITE_SHORT_CHARACTERISTIC);
				g.setCharacteristicNotification(featureCharacteristic, true);
				// The state read is the last connect step; its result in onCharacteristicRead
				// completes the connect.
				g.readCharacteristic(dataCharacteristic);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			byte[] v = ch.getValue();
			// Failed reads and reads of other characteristics return without any listener call.
			if (status != BluetoothGatt.GATT_SUCCESS || !ch.getUuid().equals(Characteristic.JBL_READ_LONG_CHARACTERISTIC)) {
				return;
			}
			// A short value still becomes a SpeakerData, but the firmware bytes are taken only
			// from SpeakerData.LENGTH + 2 bytes or more. Otherwise the previous revision stays.
			speakerData = new SpeakerData(v);
			if (v.length >= SpeakerData.LENGTH + 2) {
				firmwareMajor = v[SpeakerData.LENGTH] & 0xFF;
				firmwareMinor = v[SpeakerData.LENGTH + 1] & 0xFF;
			}
			// Saved before the listener call, so the app's copy is current when the screen reacts.
			keepSpeakerData();
			listener.uiNewValueForCharacteristic(g, device, ch.getService(), ch, ch.getUuid().toString(), ch.getInstanceId(), v, now());
			// Only the first read after connect completes it; later reads just refresh
			// speakerData.
			if (connecting) {
				paired = true;
				connecting = false;
				handler.removeCallbacks(timeout);
				listener.uiDeviceConnected(g, device);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				listener.uiFailedWrite(g, device, ch.getService(), ch, "Write failed: " + status);
			} else if (ch.getUuid().equals(Characteristic.OTA_NEW_IMAGE_TU_CONTENT_CHARACTERISTIC)) {
				listener.uiNewValueForCharacteristic(g, device, ch.getService(), ch, ch.getUuid().toString(), ch.getInstanceId(), ch.getValue(), now());
			} else {
				listener.uiSuccessfulWrite(g, device, ch.getService(), ch, "Write succeeded");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
			byte[] v = ch.getValue();
			BluetoothGattCharacteristic feature = featureCharacteristic;
			// Only accepts feature notifications of at least 9 bytes with two leading zeros. The
			// index comes from bytes 3 and 4, big-endian: 0x00 0x05 gives 5. The parameter comes
			// from bytes 5 to 8.
			if (feature != null && ch.getUuid().equals(feature.getUuid()) && v.length >= 9 && v[0] == 0 && v[1] == 0) {
				speakerData.apply(((v[3] & 0xFF) << 8) | (v[4] & 0xFF), Arrays.copyOfRange(v, 5, 9));
			}
			// Every notification, including feature and sequence ones, reaches the listener twice:
			// once as details and once as a new value.
			listener.uiCharacteristicsDetails(g, device, ch.getService(), ch);
			listener.uiNewValueForCharacteristic(g, device, ch.getService(), ch, ch.getUuid().toString(), ch.getInstanceId(), v, now());
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			listener.uiNewRssiAvailable(g, device, rssi);
		}
	};

	public DeviceConnection(Context context, BleGattListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/** Gets the adapter; false when the device has none. */
	public boolean initialize(Context c) {
		// getSystemService can return null, so a missing manager also ends in false.
		BluetoothManager manager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager == null ? null : manager.getAdapter();
		return adapter != null;
	}

	/** Binds the address and its device, and registers the update receiver under the address. Does not connect. */
	public void setup(Context c, String address) {
		deviceAddress = address;
		// A device already bound, for example by setDevice, is kept; the address then only updates
		// deviceAddress.
		if (device == null && adapter != null) {
			device = adapter.getRemoteDevice(address);
		}
		// Keyed by the address, so repeated setup calls register the receiver once.
		registerUpdateReceiver(c, address);
	}

	/**
	 * Starts a connect (state 101) unless one runs; true when the link is up. uiDeviceConnected
	 * follows the state read; without it, uiDeviceConnectTimeout comes after CONNECT_TIMEOUT_MS.
	 */
	public boolean connect() {
		// Nothing starts while a connect runs or the link is up; without a device this returns
		// false.
		if (connected || connecting || device == null) {
			return connected;
		}
		// Releases any earlier handle first, including one kept after linkLost, so only one GATT
		// is open per connection.
		close();
		connecting = true;
		connectionState = 101;
		// gatt is null at this point, because close has just cleared it.
		listener.uiDeviceConnecting(gatt, device);
		// Armed before connectGatt, so a connect that never calls back still ends in
		// uiDeviceConnectTimeout.
		handler.postDelayed(timeout, CONNECT_TIMEOUT_MS);
		gatt = device.connectGatt(context, autoConnect, gattCallback);
		// connectGatt completes asynchronously, so this normally returns false and the outcome
		// comes through the callbacks.
		return connected;
	}

	public void disconnect() {
		BluetoothGatt g = gatt;
		// The listener hears of the disconnect even without a handle; the disconnected event comes
		// only through the GATT callback.
		listener.uiDeviceDisconnecting(g, device);
		if (g != null) {
			g.disconnect();
		}
	}

	/** Ends the link without callbacks and releases the GATT; state 100. */
	public void close() {
		BluetoothGatt g = gatt;
		// Cleared before closing, so callbacks that still arrive find the flags down and linkLost
		// stays silent.
		gatt = null;
		connected = false;
		connecting = false;
		paired = false;
		connectionState = 100;
		handler.removeCallbacks(timeout);
		if (g != null) {
			g.disconnect();
			g.close();
		}
	}

	private void linkLost(BluetoothGatt g) {
		// Reports only a real transition, so repeated disconnect or adapter-off events give a
		// single uiDeviceDisconnected. The handle stays set until the next connect's close.
		boolean wasUp = connected || connecting;
		connected = false;
		connecting = false;
		paired = false;
		connectionState = 100;
		handler.removeCallbacks(timeout);
		if (wasUp) {
			listener.uiDeviceDisconnected(g, device);
		}
	}

	public BluetoothGatt getGatt() { return gatt; }

	public BluetoothGattCallback getGattCallback() { return gattCallback; }

	public void setGattListener(BleGattListener listener) { this.listener = listener; }

	public void registerUpdateReceiver(Context c, String key) {
		// putIfAbsent registers once per key; a failed registration removes the key so a later
		// call can try again.
		if (receiverContexts.putIfAbsent(key, c) == null) {
			try {
				c.registerReceiver(updateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			} catch (Exception e) {
				receiverContexts.remove(key);
			}
		}
	}

	public void unregisterUpdateReceiver(Context c, String key) {
		// Unregisters with the context stored for the key, whatever c is. Unknown keys do nothing,
		// and exceptions from unregistering are ignored.
		Context registered = receiverContexts.remove(key);
		if (registered != null) {
			try {
				registered.unregisterReceiver(updateReceiver);
			} catch (Exception e) {
			}
		}
	}

	private boolean isMine(Intent intent) {
		BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// Broadcasts without a device never match.
		return d != null && d.getAddress().equals(deviceAddress);
	}

	public void setDeviceAddress(String address) { deviceAddress = address; }

	public String getDeviceAddress() { return deviceAddress; }

	public void setDevice(BluetoothDevice d) {
		// A null device is ignored, and the current one is kept.
		if (d != null) {
			device = d;
		}
	}

	public BluetoothDevice getDevice() { return device; }

	public BluetoothAdapter getBluetoothAdapter() { return adapter; }

	/** The advertised name, or the one in the state. */
	public String getSpeakerName() {
		String name = device == null ? null : device.getName();
		// Falls back to the state's name bytes, decoded with the platform charset; trim also
		// strips the trailing 0 byte.
		return name != null ? name : new String(speakerData.getSpeakerNameBytes()).trim();
	}

	/** The model number in the name, e.g. "610". */
	public String getModelId() { return getSpeakerName().replaceAll("^\\D*(\\d*).*$", "$1"); }

	public String getModelName() { return getSpeakerName(); }

	public void setFirmwareRevisionMajor(int major) { firmwareMajor = major; }

	public void setFirmwareRevisionMinor(int minor) { firmwareMinor = minor; }

	public int getFirmwareMajor() { return firmwareMajor; }

	public int getFirmwareMinor() { return firmwareMinor; }

	/**
	 * Compares "major_minor" strings; for example, 1 and 4 give "1_4". Without a loadable image,
	 * no revision matches.
	 */
	public boolean isFirmwareUpToDate() { return (firmwareMajor + "_" + firmwareMinor).equals(getCandidateVersion()); }

	/** The bundled image's version, "major_minor". */
	public String getCandidateVersion() {
		byte[] i = image();
		// Major and minor are the image's first two bytes, read unsigned; an image shorter than
		// two bytes has no version.
		return i.length < 2 ? "" : (i[0] & 0xFF) + "_" + (i[1] & 0xFF);
	}

	public String getImageFileName() { return FirmwareConfig.IMAGE_FILE; }

	private byte[] image() {
		if (image == null) {
			try (InputStream in = context.getAssets().open(getImageFileName())) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Copies the whole asset in 4 KB chunks.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				image = out.toByteArray();
			} catch (IOException e) {
				return new byte[0];
			}
		}
		return image;
	}

	public void startScan() {
		BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		if (scanner != null) {
			// The app's scanning flag is set before the scan starts. Without an adapter or
			// scanner, nothing changes and no listener call is made.
			setScanning(true);
			listener.uiScanningOn();
			scanner.startScan(scanCallback);
		}
	}

	public void stopScan() {
		BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}
		// Clears the app's flag and tells the listener even when no scanner was available.
		setScanning(false);
		listener.uiScanningOff();
	}

	public void setScanning(boolean scanning) { app().setScanning(scanning); }

	public void restartScan() {
		stopScan();
		startScan();
	}

	public boolean isBleHardwareAvailable() { return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE); }

	public boolean isBluetoothEnabled() { return adapter != null && adapter.isEnabled(); }

	public void setAutoConnectEnabled(boolean enabled) { autoConnect = enabled; }

	public void setScanAndConnectDevice(BluetoothDevice d) { scanAndConnectDevice = d; }

	/** The device to connect when found, while auto-connect is on; else null. */
	public String getScanAndConnectDeviceAddress() {
		BluetoothDevice d = scanAndConnectDevice;
		// Both must hold, so a stored device with auto-connect off still gives null.
		return autoConnect && d != null ? d.getAddress() : null;
	}

	public int getConnectionState() { return connectionState; }

	public void setConnectionState(int state) { connectionState = state; }

	public boolean isConnected() { return connected; }

	public boolean isConnecting() { return connecting; }

	/** Connected and the speaker's state read. */
	public boolean isPaired() { return paired; }

	public boolean isBonding() { return bonding; }

	public void setBonding(boolean b) { bonding = b; }

	/**
	 * createBond returns false when bonding cannot start; progress then comes through the bond
	 * broadcast.
	 */
	public boolean createBond(BluetoothDevice d) { return d.createBond(); }

	/** Ends the pairing: not paired, not bonding. */
	public void removeBond() {
		// Only the local flags change here; no system bond call is made.
		paired = false;
		bonding = false;
	}

	/** A connect (discovery and state read) is running. */
	public boolean isBusy() { return connecting; }

	/** A firmware block waits for its acknowledgement. */
	public boolean isWriting() { return writing; }

	/** Writes the member id, the device's slot in the active network of the app's map. */
	public boolean addDeviceAsNetworkMember() {
		JBLG4Application app = app();
		int slot = app.findNetworkSlot(deviceAddress, app.getConnectionMode());
		// Only a positive slot is written, as the parameter's first byte: slot 3 gives 03 00 00
		// 00.
		return slot > 0 && writeFeature(featureNames.indexOf("FEATURE_NETWORK_MEMBER_ID"), new byte[] {(byte) slot});
	}

	/** Keeps the speaker's state, now with its member id. */
	public void completeNetworkAdd() { keepSpeakerData(); }

	/** The blink flag, here and on the speaker. */
	public void setSpeakerFlag(boolean on) {
		byte[] parameter = {(byte) (on ? 1 : 0), 0, 0, 0};
		int index = featureNames.indexOf("FEATURE_BLINK");
		// The local state changes first, so it holds the new flag even when the write is not
		// issued.
		speakerData.apply(index, parameter);
		writeFeature(index, parameter);
	}

	/** The last state read from the speaker at that address (kept in the app's device settings), or an empty one. */
	public SpeakerData loadSpeakerData(String address) {
		String kept = app().getDeviceSetting(address, "speakerData");
		// Stored as Base64 without line breaks, the same form keepSpeakerData writes.
		return kept == null ? new SpeakerData() : new SpeakerData(Base64.decode(kept, Base64.NO_WRAP));
	}

	void keepSpeakerData() {
		app().setDeviceSetting(deviceAddress, "speakerData", Base64.encodeToString(speakerData.toBytes(), Base64.NO_WRAP));
	}

	/** Writes a feature command; index: place in featureNames; parameter: up to 4 bytes. True when the write was issued. */
	public boolean writeFeature(int index, byte[] parameter) {
		// Bytes 3 and 4 carry the index big-endian: index 300 gives 0x01 0x2C, and an index of -1
		// gives 0xFF 0xFF.
		byte[] command = {0, 0, 0, (byte) (index >> 8), (byte) index, 0, 0, 0, 0};
		// Longer parameters are cut to 4 bytes; shorter ones leave zeros after them.
		System.arraycopy(parameter, 0, command, 5, Math.min(parameter.length, 4));
		return write(writeCharacteristic, command);
	}

	/** The page's value (in the units getSpeakerData reports) as the feature's parameter. */
	public byte[] encodeFeature(int index, String value) {
		// Scales by the field's factor in SpeakerData.FIELDS and rounds. For example, "-3.5" with
		// a factor of 100 gives -350, sent as A2 FE FF FF. A non-numeric value throws
		// NumberFormatException.
		int raw = Math.round(Float.parseFloat(value) * SpeakerData.FIELDS[index][2]);
		return new byte[] {(byte) raw, (byte) (raw >> 8), (byte) (raw >> 16), (byte) (raw >> 24)};
	}

	public int decodeVolume(byte[] value) { return value[0] & 0xFF; }

	/**
	 * Signed 16 bits in hundredths: 0x2E 0xFB is -1234, giving -12.34.
	 */
	public float decodeFloat(byte[] value) { return (short) ((value[0] & 0xFF) | (value[1] << 8)) / 100f; }

	/**
	 * Unsigned 16 bits: 0xE8 0x03 gives 1000 Hz.
	 */
	public int decodeFrequency(byte[] value) { return (value[0] & 0xFF) | ((value[1] & 0xFF) << 8); }

	/**
	 * Synchronized, so only one thread sets a value and issues its write at a time. Returns false
	 * when not connected or when the characteristic was not found.
	 */
	private synchronized boolean write(BluetoothGattCharacteristic ch, byte[] value) {
		BluetoothGatt g = gatt;
		if (g == null || ch == null || !connected) {
			return false;
		}
		ch.setValue(value);
		return g.writeCharacteristic(ch);
	}

	private JBLG4Application app() { return (JBLG4Application) context.getApplicationContext(); }

	private static String now() { return String.valueOf(System.currentTimeMillis()); }

	// Firmware transfer

	/** Announces the bundled image to the speaker; the transfer starts at block 0. */
	public void prepareUpdate(BluetoothDevice d) {
		int size = image().length;
		// Rounds up: a 1000-byte image gives 63 blocks, the last holding 8 bytes.
		totalBlockCount = (size + BLOCK - 1) / BLOCK;
		sentBlockCount = 0;
		lastBlockIndex = -1;
		sequence = 0;
		transferStopped = false;
		transferStart = System.currentTimeMillis();
		// The size goes out little-endian: 1000 bytes is E8 03 00 00.
		write(newImageCharacteristic, new byte[] {(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
		listener.uiStatusMessage(gatt, "Sending " + getImageFileName());
	}

	/**
	 * Writes the block of the current sequence number and waits up to 5 s for its acknowledgement.
	 * False when none is left, the update is cancelled or reset, the link is down or the write failed.
	 */
	public boolean writeNextBlock() {
		byte[] img = image();
		// The block position comes from sequence, which a resync may have moved back or forward.
		int seq = sequence & 0xFFFF, from = seq * BLOCK;
		if (isTransferComplete() || updateCancelled || resetRequested || !connected || from >= img.length) {
			return false;
		}
		// The last block can be shorter; a 1000-byte image ends with 8 image bytes.
		byte[] block = new byte[2 + Math.min(BLOCK, img.length - from)];
		block[0] = (byte) seq;
		block[1] = (byte) (seq >> 8);
		System.arraycopy(img, from, block, 2, block.length - 2);
		// isWriting stays true from here until the wait ends, and a pending cancel waits for that.
		writing = true;
		writeAcknowledged = false;
		resynced = false;
		boolean issued = write(firmwareCharacteristic, block);
		// Polls every 10 ms, at most 500 times (about 5 s), stopping early on acknowledgement or
		// link loss. A write that was not issued skips the wait and counts as an error.
		for (int i = 0; issued && !writeAcknowledged && connected && i < 500; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		writing = false;
		if (!writeAcknowledged) {
			errorCount++;
			return false;
		}
		writeCount++;
		// After a resync, the sequence and counters already hold the speaker's request, so they
		// are not advanced.
		if (!resynced) {
			lastBlockIndex = seq;
			sequence = (short) (seq + 1);
		}
		sentBlockCount = lastBlockIndex + 1;
		elapsedTime = System.currentTimeMillis() - transferStart;
		// Bytes written are capped at the image size: 63 blocks of a 1000-byte image give 1000,
		// not 1008.
		listener.uiProgressUpdate(elapsedTime, Math.min((long) sentBlockCount * BLOCK, img.length));
		return true;
	}

	/** An expected-sequence notification: the transfer goes on from that block. */
	public void processCharacteristic(BluetoothGattCharacteristic ch) {
		byte[] v = ch.getValue();
		if (ch.getUuid().equals(Characteristic.OTA_EXPECTED_IMAGE_TU_SEQ_NUMBER_CHARACTERISTIC) && v != null && v.length >= 2) {
			// Read little-endian: 0x05 0x00 resumes at block 5, with 5 blocks counted as sent.
			int expected = (v[0] & 0xFF) | ((v[1] & 0xFF) << 8);
			sequence = (short) expected;
			lastBlockIndex = expected - 1;
			sentBlockCount = expected;
			resynced = true;
		}
	}

	/**
	 * False before prepareUpdate or for an empty image, since totalBlockCount is then 0.
	 */
	public boolean isTransferComplete() { return totalBlockCount > 0 && sentBlockCount == totalBlockCount; }

	/** Ends the speaker's firmware session; after a complete image it restarts on it. Repeatable. */
	public void startNewSession() {
		transferStopped = true;
		// transferStopped is set even when the write is not issued because the link is down.
		write(imageCharacteristic, new byte[] {1});
	}

	public void setSequence(short s) { sequence = s; }

	public void setResetRequested(boolean requested) { resetRequested = requested; }

	public void setReadyForUpdate(boolean ready) { readyForUpdate = ready; }

	public void setUpdateCancelled(boolean cancelled) {
		updateCancelled = cancelled;
		// Clearing the cancel leaves transferStopped as it is.
		if (cancelled) {
			transferStopped = true;
		}
	}

	/**
	 * Set from outside this class; writeNextBlock polls it after each block write.
	 */
	public void setWriteAcknowledged(boolean acknowledged) { writeAcknowledged = acknowledged; }
}

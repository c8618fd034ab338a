/*
 * A stand-in for one loudspeaker in radio range, on Robolectric's Bluetooth shadows. It is not the
 * speaker's firmware, only enough of a device that the app runs: it keeps a state, advertises its
 * name and firmware version, and answers connects, the state read, feature commands and firmware
 * blocks as the protocol at the top of DeviceConnection says. Everything happens at once, on the
 * calling thread. Several can be in range at once.
 */
package com.ralteto.eonconnect.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import com.ralteto.eonconnect.BleDefinedUUIDs.Characteristic;
import com.ralteto.eonconnect.BleDefinedUUIDs.Service;
import com.ralteto.eonconnect.DeviceConnection;
import com.ralteto.eonconnect.FirmwareConfig;
import com.ralteto.eonconnect.SpeakerData;

import static org.robolectric.Shadows.shadowOf;

public class StandInSpeaker {
	/** The model names the app accepts. */
	public static final String[] MODELS = {"JBLEON610.0", "JBLEON612.0", "JBLEON615.0", "JBLEON618.0"};

	public final String address;
	public final String name;
	private final BluetoothDevice device;
	private final BluetoothGattService speakerService, ota;
	private final BluetoothGattCharacteristic readLong, readShort, otaImage, expectedSeq;
	private final Map<Byte, byte[]> slots = new HashMap<>();
	private volatile SpeakerData data;
	private volatile int major, minor;
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback app;
	private volatile boolean connected, inRange;
	private ScanResult advert;
	private byte[] newImage;
	private int expected, refused, lostBlock = -1, leaveAtBlock = -1;

	/** Turns the phone's Bluetooth LE on and puts the speaker in range, advertising. */
	public StandInSpeaker(String address, String name, int major, int minor) {
		this.address = address;
		this.name = name;
		this.major = major;
		this.minor = minor;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		byte[] state = new byte[SpeakerData.LENGTH];
		System.arraycopy(name.getBytes(), 0, state, SpeakerData.NAME, Math.min(name.length(), 11));
		data = new SpeakerData(state);
		speakerService = new BluetoothGattService(Service.JBL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		readLong = add(speakerService, Characteristic.JBL_READ_LONG_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ);
		readShort = add(speakerService, Characteristic.JBL_READ_SHORT_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		add(speakerService, Characteristic.JBL_WRITE_SHORT_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE);
		ota = new BluetoothGattService(Service.OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		otaImage = add(ota, Characteristic.OTA_IMAGE_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
		add(ota, Characteristic.OTA_NEW_IMAGE_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE);
		add(ota, Characteristic.OTA_NEW_IMAGE_TU_CONTENT_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE);
		expectedSeq = add(ota, Characteristic.OTA_EXPECTED_IMAGE_TU_SEQ_NUMBER_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		shadowOf(device).setGattConnectionInterceptor(this::answer);
		enterRange();
	}

	/** Puts count speakers in range with the bundled image's firmware: addresses 00:00:00:00:00:01 on, the models in turn. */
	public static List<StandInSpeaker> inRange(int count) throws Exception {
		int[] version = new int[2];
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(FirmwareConfig.IMAGE_FILE)) {
			version[0] = in.read();
			version[1] = in.read();
		}
		List<StandInSpeaker> speakers = new ArrayList<>();
		for (int i = 1; i <= count; i++) {
			speakers.add(new StandInSpeaker(String.format("00:00:00:00:00:%02X", i), MODELS[(i - 1) % MODELS.length], version[0], version[1]));
		}
		return speakers;
	}

	public BluetoothDevice getDevice() { return device; }

	/** The speaker's state. */
	public SpeakerData getData() { return data; }

	public int getVolume() { return data.getVolume()[0] & 0xFF; }

	public int getPreset() { return data.getPreset()[0]; }

	public int getBlink() { return data.getBlinkingStates()[1]; }

	public int getNetworkMemberId() { return data.getNetworkMemberId()[0]; }

	public int getFirmwareMajor() { return major; }

	public int getFirmwareMinor() { return minor; }

	public boolean isConnected() { return connected; }

	/** Firmware blocks dropped as out of sequence. */
	public int getRefusedBlocks() { return refused; }

	/** The block of that sequence number gets lost once on the air (acknowledged, never stored). */
	public void loseBlock(int sequence) { lostBlock = sequence; }

	/** The link drops (the speaker fades or restarts); in range, it advertises again. */
	public void dropLink() {
		if (connected) {
			shadowOf(gatt).notifyDisconnection(address);
		}
	}

	/** Leaves range once the firmware block of that sequence number is stored. */
	public void leaveRangeAtBlock(int sequence) { leaveAtBlock = sequence; }

	/** Out of range: the link drops, no advertising, connects go unanswered. */
	public void leaveRange() {
		inRange = false;
		withdraw();
		dropLink();
	}

	/** In range: advertises to the next scans and to the running ones. */
	public void enterRange() {
		inRange = true;
		advertise();
	}

	private static BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
		service.addCharacteristic(c);
		return c;
	}

	private void answer(BluetoothGatt g) {
		if (!inRange) {
			return;
		}
		ShadowBluetoothGatt s = shadowOf(g);
		gatt = g;
		app = s.getGattCallback();
		s.setGattCallback(wrapper);
		s.addDiscoverableService(speakerService);
		s.addDiscoverableService(ota);
		s.allowCharacteristicNotification(readShort);
		s.allowCharacteristicNotification(expectedSeq);
		// The signal strength is fixed at -60 for every read, whereas a real speaker's reading
		// changes with distance and surroundings.
		s.setRssi(-60);
		readLong.setValue(state());
		otaImage.setValue(new byte[] {(byte) major, (byte) minor});
		connected = true;
		withdraw();
		s.notifyConnection(address);
	}

	private byte[] state() {
		byte[] s = Arrays.copyOf(data.toBytes(), SpeakerData.LENGTH + 2);
		s[SpeakerData.LENGTH] = (byte) major;
		s[SpeakerData.LENGTH + 1] = (byte) minor;
		return s;
	}

	/** Sees what the app sends, and passes the answers on to the app's callback. */
	private final BluetoothGattCallback wrapper = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
			if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
				connected = false;
				advertise();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			app.onCharacteristicRead(g, c, value, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			boolean restart = written(c.getUuid(), c.getValue());
			app.onCharacteristicWrite(g, c, status);
			if (restart) {
				major = newImage[0] & 0xFF;
				minor = newImage[1] & 0xFF;
				newImage = null;
				dropLink();
			} else if (leaveAtBlock >= 0 && expected > leaveAtBlock) {
				leaveAtBlock = -1;
				leaveRange();
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			app.onReadRemoteRssi(g, rssi, status);
		}
	};

	/** Handles a write; true when it ends a session with a complete image. */
	private boolean written(UUID uuid, byte[] v) {
		if (uuid.equals(Characteristic.JBL_WRITE_SHORT_CHARACTERISTIC)) {
			int index = ((v[3] & 0xFF) << 8) | (v[4] & 0xFF);
			byte[] parameter = Arrays.copyOfRange(v, 5, 9);
			if (index == SpeakerData.FEATURES.indexOf("FEATURE_ADM_STORE")) {
				slots.put(parameter[0], data.toBytes());
			} else if (index == SpeakerData.FEATURES.indexOf("FEATURE_ADM_RECALL")) {
				if (slots.containsKey(parameter[0])) {
					data = new SpeakerData(slots.get(parameter[0]));
				}
				int presets = SpeakerData.FEATURES.indexOf("FEATURE_PRESETS");
				for (int i = 0; i < SpeakerData.FIELDS.length; i++) {
					if (i != presets && SpeakerData.FIELDS[i][1] > 0) {
						notifyFeature(i);
					}
				}
				notifyFeature(presets);
			} else {
				data.apply(index, parameter);
				notifyFeature(index);
			}
		} else if (uuid.equals(Characteristic.OTA_NEW_IMAGE_CHARACTERISTIC)) {
			newImage = new byte[(v[0] & 0xFF) | ((v[1] & 0xFF) << 8) | ((v[2] & 0xFF) << 16) | ((v[3] & 0xFF) << 24)];
			expected = 0;
		} else if (uuid.equals(Characteristic.OTA_NEW_IMAGE_TU_CONTENT_CHARACTERISTIC)) {
			int seq = (v[0] & 0xFF) | ((v[1] & 0xFF) << 8);
			if (seq == lostBlock) {
				lostBlock = -1;
			} else if (newImage == null || seq != expected) {
				refused++;
				notify(expectedSeq, new byte[] {(byte) expected, (byte) (expected >> 8)});
			} else {
				System.arraycopy(v, 2, newImage, seq * DeviceConnection.BLOCK, v.length - 2);
				expected++;
			}
		} else if (uuid.equals(Characteristic.OTA_IMAGE_CHARACTERISTIC)) {
			return newImage != null && expected * DeviceConnection.BLOCK >= newImage.length;
		}
		return false;
	}

	/** Notifies a feature with its field's current value. */
	private void notifyFeature(int index) {
		int[] field = SpeakerData.FIELDS[index];
		byte[] p = Arrays.copyOf(Arrays.copyOfRange(data.toBytes(), field[0], field[0] + field[1]), 4);
		readLong.setValue(state());
		notify(readShort, new byte[] {0, 0, 0, (byte) (index >> 8), (byte) index, p[0], p[1], p[2], p[3]});
	}

	private void notify(BluetoothGattCharacteristic c, byte[] value) {
		if (connected) {
			c.setValue(value);
			app.onCharacteristicChanged(gatt, c, value);
		}
	}

	private void advertise() {
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		if (!inRange || scanner == null) {
			return;
		}
		withdraw();
		byte[] n = name.getBytes();
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		record.write(new byte[] {2, 1, 6, (byte) (n.length + 1), 9}, 0, 5);
		record.write(n, 0, n.length);
		record.write(new byte[] {5, (byte) 0xFF, (byte) DeviceConnection.COMPANY_ID, (byte) (DeviceConnection.COMPANY_ID >> 8), (byte) major, (byte) minor}, 0, 6);
		// The advertisement likewise always carries -60 as its signal strength.
		advert = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, SystemClock.elapsedRealtimeNanos());
		ShadowBluetoothLeScanner s = shadowOf(scanner);
		s.addScanResult(advert);
		for (ScanCallback callback : s.getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
		}
	}

	/** Stops advertising: the next scans no longer find it. */
	private void withdraw() {
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		if (advert != null && scanner != null) {
			Set<ScanResult> results = ReflectionHelpers.getField(shadowOf(scanner), "scanResults");
			results.remove(advert);
		}
	}
}

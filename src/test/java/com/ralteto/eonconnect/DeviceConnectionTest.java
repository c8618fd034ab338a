/*
 * Robolectric tests of DeviceConnection against StandInSpeaker objects: the byte decoders, the
 * state after a lost link, and a firmware transfer in which one block goes missing. connect()
 * always runs the constructor, initialize, setup and connect in that order, and fails the test
 * unless connect succeeds. The shared listener sends characteristic details back into
 * processCharacteristic. It turns any new value on the firmware characteristic into a write
 * acknowledgement, which is what lets writeNextBlock move on.
 */
package com.ralteto.eonconnect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralteto.eonconnect.standin.StandInSpeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private DeviceConnection connection;
	/**
	 * Counts disconnect callbacks. JUnit builds a new instance for each test, so every test starts
	 * from zero.
	 */
	private int lost;

	/** Counts lost links and, as the firmware screen does, passes on acknowledgements and expected sequences. */
	private final BleGattListener listener = new DefaultConnectionContext() {
		@Override
		public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
			lost++;
		}

		@Override
		public void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
				BluetoothGattCharacteristic ch) {
			connection.processCharacteristic(ch);
		}

		@Override
		public void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
				BluetoothGattCharacteristic ch, String strValue, int intValue, byte[] rawValue, String timestamp) {
			if (ch.getUuid().equals(connection.firmwareCharacteristic.getUuid())) {
				connection.setWriteAcknowledged(true);
			}
		}
	};

	private void connect(StandInSpeaker speaker) {
		connection = new DeviceConnection(app, listener);
		connection.initialize(app);
		connection.setup(app, speaker.address);
		assertTrue(connection.connect());
	}

	@Test
	public void decoders() {
		DeviceConnection c = new DeviceConnection(app, listener);
		assertEquals(200, c.decodeVolume(new byte[] {(byte) 200}));
		// The expected values fit two bytes read low byte first. 0x4E20 is 20000, and 0xFB2E read
		// as a signed value is -1234, a hundredth of which is -12.34.
		assertEquals(-12.34f, c.decodeFloat(new byte[] {0x2E, (byte) 0xFB}), 0.001f);
		assertEquals(20000, c.decodeFrequency(new byte[] {0x20, 0x4E}));
	}

	@Test
	public void lostLinkLeavesIdleStateAndOneDisconnect() throws Exception {
		StandInSpeaker speaker = StandInSpeaker.inRange(1).get(0);
		connect(speaker);
		// The test expects 101 while the link is up and 100 once it is gone.
		assertEquals(101, connection.getConnectionState());
		speaker.dropLink();
		// Moves the main looper's clock 20 s ahead, so any delayed disconnect handling has run
		// before the state is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(100, connection.getConnectionState());
		assertFalse(connection.isConnected());
		assertEquals(1, lost);
	}

	@Test
	public void blockOutOfSequenceIsResent() {
		StandInSpeaker speaker = new StandInSpeaker("00:00:00:00:00:01", StandInSpeaker.MODELS[0], 1, 0);
		// Block 5 is lost before the link opens. The loop then writes until writeNextBlock returns
		// false, and the transfer must still complete with exactly one refused block.
		speaker.loseBlock(5);
		connect(speaker);
		connection.prepareUpdate(connection.getDevice());
		while (connection.writeNextBlock()) {
		}
		assertTrue(connection.isTransferComplete());
		assertEquals(1, speaker.getRefusedBlocks());
		// A new session makes the speaker report the version it now runs, which must equal the
		// candidate in major_minor form.
		connection.startNewSession();
		assertEquals(connection.getCandidateVersion(), speaker.getFirmwareMajor() + "_" + speaker.getFirmwareMinor());
	}
}

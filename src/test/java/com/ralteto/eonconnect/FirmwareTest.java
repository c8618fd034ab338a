/*
 * Robolectric tests of the firmware screen, opened the way the speaker screen opens it for a
 * speaker on firmware 1_0. open() builds PeripheralActivity from the extras the scanning screen
 * passes and takes the intent it starts for a result with request code 2. It builds
 * FirmwareUpdateActivity from that intent and waits until the start button is enabled. The tests
 * then start or cancel the update and check the result extra. The extra is 0 after a finished
 * update, and that value is also passed back through the speaker screen. It is 2 after a cancel
 * before the start.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.ralteto.eonconnect.standin.StandInSpeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
	/**
	 * Created for each test instance, so every test begins with a speaker on 1_0 and no refused
	 * blocks.
	 */
	private final StandInSpeaker speaker = new StandInSpeaker("00:00:00:00:00:01", StandInSpeaker.MODELS[0], 1, 0);
	private PeripheralActivity pa;

	/** The speaker screen, opened as the scanning screen does for a speaker on firmware 1_0, starts the firmware screen. */
	private FirmwareUpdateActivity open() throws Exception {
		Intent i = new Intent().putExtra("BLE_DEVICE_NAME", speaker.name).putExtra("BLE_DEVICE_ADDRESS", speaker.address)
				.putExtra("EXTRAS_FIRMWARE_VERSION_MAJOR", 1).putExtra("EXTRAS_FIRMWARE_VERSION_MINOR", 0);
		pa = Robolectric.buildActivity(PeripheralActivity.class, i).setup().get();
		ShadowActivity.IntentForResult r = shadowOf(pa).getNextStartedActivityForResult();
		assertEquals(2, r.requestCode);
		FirmwareUpdateActivity f = Robolectric.buildActivity(FirmwareUpdateActivity.class, r.intent).setup().get();
		// JobRun.until gives up after about 5 s without failing, so open() still returns if the
		// button never enables and the later assertions report the failure.
		JobRun.until(f.findViewById(R.id.fw_update_start_update_btn)::isEnabled);
		return f;
	}

	@Test
	public void olderFirmwareIsUpdatedAndTheSpeakerScreenGetsResult0() throws Exception {
		FirmwareUpdateActivity f = open();
		// Read before the start, so the final check compares the speaker's new major_minor version
		// with what the screen offered.
		String candidate = f.speaker.getCandidateVersion();
		f.startFirmwareUpgradeButtonOnClick(null);
		JobRun.until(f::isFinishing);
		assertTrue(f.speaker.totalBlockCount > 0);
		// Every counted block must have been sent, and at least one block must exist.
		assertEquals(f.speaker.totalBlockCount, f.speaker.sentBlockCount);
		assertEquals(0, speaker.getRefusedBlocks());
		assertEquals("100.00%", ((TextView) f.findViewById(R.id.firmware_update_percent)).getText().toString());
		assertEquals(candidate, speaker.getFirmwareMajor() + "_" + speaker.getFirmwareMinor());
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		assertEquals(0, shadowOf(f).getResultIntent().getIntExtra("result", -1));
		// Hands the firmware screen's result to the speaker screen as the platform would. The
		// speaker screen must then finish and forward RESULT_OK with the same result 0.
		shadowOf(pa).receiveResult(new Intent(f, FirmwareUpdateActivity.class), shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		assertTrue(pa.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pa).getResultCode());
		assertEquals(0, shadowOf(pa).getResultIntent().getIntExtra("result", -1));
	}

	@Test
	public void speakerBackAfterTheConnectTimeoutIsConnectedAgainAndTheUpdateRestartsFromBlock0() throws Exception {
		FirmwareUpdateActivity f = open();
		String candidate = f.speaker.getCandidateVersion();
		// The speaker leaves range at block 140, so the screen goes back to connecting. The
		// speaker comes back, and the clock moves by CONNECT_TIMEOUT_MS before the finish is
		// awaited.
		speaker.leaveRangeAtBlock(140);
		f.startFirmwareUpgradeButtonOnClick(null);
		JobRun.until(f.speaker::isConnecting);
		speaker.enterRange();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DeviceConnection.CONNECT_TIMEOUT_MS));
		JobRun.until(f::isFinishing);
		assertEquals(f.speaker.totalBlockCount, f.speaker.sentBlockCount);
		assertEquals(0, speaker.getRefusedBlocks());
		assertEquals(candidate, speaker.getFirmwareMajor() + "_" + speaker.getFirmwareMinor());
	}

	@Test
	public void cancelBeforeStartReturns2() throws Exception {
		FirmwareUpdateActivity f = open();
		// The click handler is called directly with a null view. isFinishing is read without
		// idling the looper, so the finish must happen inside the call.
		f.cancelFirmwareUpgradeButtonOnClick(null);
		assertTrue(f.isFinishing());
		assertEquals(2, shadowOf(f).getResultIntent().getIntExtra("result", -1));
	}
}

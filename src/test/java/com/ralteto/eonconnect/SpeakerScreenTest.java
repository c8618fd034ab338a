package com.ralteto.eonconnect;

import android.app.Activity;
import android.content.Intent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.ralteto.eonconnect.standin.PageStandIn;
import com.ralteto.eonconnect.standin.StandInSpeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeakerScreenTest {
	private StandInSpeaker speaker;
	private PeripheralActivity pa;
	private PageStandIn page;

	/** Opens the speaker screen from the scanning screen for a connected speaker; loads its page. */
	private void open(Object... features) throws Exception {
		JobRun run = new JobRun(1);
		speaker = run.speakers.get(0);
		// Arguments come as name and value pairs. Each value goes in as four little-endian bytes
		// at that name's index in FEATURES, so ("FEATURE_VOLUME", 21) applies {21, 0, 0, 0}.
		for (int i = 0; i < features.length; i += 2) {
			speaker.getData().apply(SpeakerData.FEATURES.indexOf(features[i]),
					ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((Integer) features[i + 1]).array());
		}
		run.connect(speaker);
		pa = run.openSpeaker(speaker);
		page = new PageStandIn(pa.findViewById(R.id.eqPlusView));
		// load reads the web view's last loaded URL, so the test first waits for the activity to
		// load one.
		JobRun.until(() -> page.url() != null);
		assertEquals("file:///android_asset/www/" + JBLG4Application.getBackpanelPage(), page.url());
		page.load();
	}

	private JSONObject speakerData() throws Exception {
		page.exec("getSpeakerData", new JSONObject().put("htmlPage", JBLG4Application.getBackpanelPage()));
		return JobRun.await(page, "getSpeakerData", speaker.address);
	}

	@Test
	public void speakerScreenReportsTheSpeakersOwnValuesAndBackReturns1() throws Exception {
		open("FEATURE_VOLUME", 21, "FEATURE_MUTE", 1, "FEATURE_PRESETS", 3, "FEATURE_EQ_PLUS_ENABLE", 1,
				"FEATURE_EQ_PLUS_UEQ", 1, "FEATURE_BASS_GAIN", -350, "FEATURE_UEQ2_FREQUENCY", 1000,
				"FEATURE_DELAY", 96, "FEATURE_POLARITY", 1, "FEATURE_BLINK", 1);
		JSONObject e = speakerData();
		// The page gets converted values: a bass gain of -350 comes back as -3.5 and a delay of 96
		// as 2.0. EQPTone was never set, so it stays 0.
		String[] expected = {"volumeValue", "21", "muteValue", "1", "presetValue", "3", "EQPEnable", "1", "EQPTone", "0",
				"EQPUEQ", "1", "bassGainValue", "-3.5", "UEQ2FCValue", "1000", "delayValue", "2.0", "polarityValue", "1",
				"factoryBlink", "1", "speakerName", speaker.name, "speakerFirmwareMajor", "" + speaker.getFirmwareMajor(),
				"speakerFirmwareMinor", "" + speaker.getFirmwareMinor()};
		for (int i = 0; i < expected.length; i += 2) {
			// The key is the assertion message, so a failure names the field.
			assertEquals(expected[i], expected[i + 1], e.getString(expected[i]));
		}
		assertEquals("-60", JobRun.await(page, "rssiEvent", null).getString("rssi"));
		pa.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(pa).getResultCode());
		assertEquals(1, shadowOf(pa).getResultIntent().getIntExtra("result", -1));
	}

	@Test
	public void setFeatureChangesTheSpeakerAndBringsFreshData() throws Exception {
		open();
		assertEquals("0", speakerData().getString("presetValue"));
		page.exec("setFeature", new JSONObject().put("feature", "FEATURE_PRESETS").put("value", "2"));
		// The test waits rather than asserting at once: first for the speaker's state, then for a
		// getSpeakerData event that holds the new preset.
		JobRun.until(() -> speaker.getPreset() == 2);
		assertEquals(2, speaker.getPreset());
		JobRun.until(() -> {
			try {
				return "2".equals(page.event("getSpeakerData").getString("presetValue"));
			} catch (Exception x) {
				// event gives null until such an event arrives, and getString on null throws,
				// which counts as not yet.
				return false;
			}
		});
		assertEquals("2", page.event("getSpeakerData").getString("presetValue"));
	}

	@Test
	public void aValueThatIsNoNumberIsNotWrittenAndTheAppRunsOn() throws Exception {
		open("FEATURE_VOLUME", 25);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) pa.getThreadPool();
		// The pool's completed-task count marks when the job for the empty value has run. Without
		// this wait, the volume check could pass before the write was even tried.
		long done = pool.getCompletedTaskCount();
		page.exec("setFeature", new JSONObject().put("feature", "FEATURE_VOLUME").put("value", ""));
		JobRun.until(() -> pool.getCompletedTaskCount() > done);
		assertEquals(25, speaker.getVolume());
		// A valid value afterwards shows the screen still handles commands.
		page.exec("setFeature", new JSONObject().put("feature", "FEATURE_VOLUME").put("value", "63"));
		JobRun.until(() -> speaker.getVolume() == 63);
		assertEquals(63, speaker.getVolume());
	}

	@Test
	public void aScreenWithoutASpeakerClosesWithResult0() {
		// An Intent with no extras carries no speaker, and the activity finishes itself during
		// setup.
		ActivityController<PeripheralActivity> screen = Robolectric.buildActivity(PeripheralActivity.class, new Intent()).setup();
		assertTrue(screen.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
		assertEquals(0, shadowOf(screen.get()).getResultIntent().getIntExtra("result", -1));
		// Runs the rest of the lifecycle so the finished activity is torn down.
		screen.pause().stop().destroy();
	}
}

/*
 * Robolectric tests of the page actions handled by the scanning and speaker screens, run through
 * JobRun and PageStandIn. call() sends an action and waits until the screen's ThreadPoolExecutor
 * has completed every task given to it. It then returns the last result for that callback id.
 * restart() builds a second JBLG4Application over the same base context, so it reads what the
 * first one saved. load() waits until the speaker screen's web view has a URL. The tests cover ADM
 * presets, device settings and speaker data kept across restarts, and network membership. They
 * also cover version, demo mode, factory reset, back handling, the product link, the debug log and
 * crash reports.
 */
package com.ralteto.eonconnect;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.apache.cordova.CordovaInterface;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.ralteto.eonconnect.standin.CrashReportServer;
import com.ralteto.eonconnect.standin.PageStandIn;
import com.ralteto.eonconnect.standin.StandInSpeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
	private JobRun run;
	private StandInSpeaker speaker;

	/**
	 * Builds a fresh JobRun with one speaker. With connect false, a test can change the speaker's
	 * data before it connects.
	 */
	private JBLG4Application start(boolean connect) throws Exception {
		run = new JobRun(1);
		speaker = run.speakers.get(0);
		if (connect) {
			run.connect(speaker);
		}
		return run.app();
	}

	private JSONObject address() throws Exception {
		return new JSONObject().put("deviceAddress", speaker.address);
	}

	/** The page calls the action on that screen; its last result once the screen's pool has done the work. */
	private static PageStandIn.Result call(PageStandIn page, CordovaInterface screen, String action, Object arg) throws Exception {
		String id = page.exec(action, arg);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) screen.getThreadPool();
		// Waits until every task handed to the pool so far has completed, including tasks the
		// action queued itself.
		JobRun.until(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
		List<PageStandIn.Result> results = page.resultsOf(id);
		// Only the last result counts, since a callback may deliver several. get throws if the
		// action answered nothing.
		return results.get(results.size() - 1);
	}

	private String call(String action, Object arg) throws Exception {
		return call(run.page, run.scanning, action, arg).payload;
	}

	/** A new start of the application in the same files folder. */
	private JBLG4Application restart() {
		JBLG4Application again = new JBLG4Application();
		// attachBaseContext is protected, so it is called through reflection. Sharing the base
		// context makes onCreate run against the same files folder.
		ReflectionHelpers.callInstanceMethod(again, "attachBaseContext", ClassParameter.from(Context.class, run.app().getBaseContext()));
		again.onCreate();
		return again;
	}

	/** The speaker screen's page, loaded. */
	private static PageStandIn load(PeripheralActivity pa) throws Exception {
		PageStandIn page = new PageStandIn(pa.findViewById(R.id.eqPlusView));
		// The web view must have a URL before load() is used on it.
		JobRun.until(() -> page.url() != null);
		return page.load();
	}

	@Test
	public void admPresetIsStoredRecalledAndListed() throws Exception {
		start(false);
		int presets = SpeakerData.FEATURES.indexOf("FEATURE_PRESETS");
		speaker.getData().apply(presets, new byte[] {3, 0, 0, 0});
		run.connect(speaker);
		PeripheralActivity pa = run.openSpeaker(speaker);
		PageStandIn page = load(pa);
		call(page, pa, "setADMPreset", new JSONObject().put("presetName", "Hall").put("presetIndex", "2"));
		assertEquals("Hall", run.app().getAdminName(2));
		// Preset 2 "Hall" was stored while the speaker was on preset 3. The speaker now moves to
		// 1, and recalling preset 2 must put it back to 3.
		speaker.getData().apply(presets, new byte[] {1, 0, 0, 0});
		page.results.clear();
		call(page, pa, "getADMPreset", new JSONObject().put("presetIndex", "2"));
		JobRun.until(() -> speaker.getPreset() == 3);
		assertEquals(3, speaker.getPreset());
		// The speaker data event after the recall must report presetValue 3.
		assertEquals("3", JobRun.await(page, "getSpeakerData", speaker.address).getString("presetValue"));
		call(page, pa, "retrieveADMPresets", address());
		// An event for any speaker is accepted. The stored entry must come back with index "2" and
		// name "Hall".
		JSONObject listed = JobRun.await(page, "retrieveADMPresets", null);
		assertEquals("2", listed.getString("presetIndex"));
		assertEquals("Hall", listed.getString("presetName"));
	}

	@Test
	public void friendlyNameIsKeptAcrossRestartAndReported() throws Exception {
		start(false);
		call("setDeviceSetting", address().put("key", "speakerFriendlyName").put("value", "Stage left"));
		assertEquals("Stage left", restart().getDeviceSetting(speaker.address, "speakerFriendlyName"));
		// The friendly name set before connecting must appear in the deviceConnected event.
		assertEquals("Stage left", run.connect(speaker).getString("speakerFriendlyName"));
		run.app().saveAdminMap();
		run.app().saveNetworkMapList();
		for (String f : new String[] {"g4NetworkMapList", "g4ADMMap", "g4DeviceSettingsMap"}) {
			// A save that was cut short.
			byte[] saved = Files.readAllBytes(run.app().getFileStreamPath(f).toPath());
			// Each file is cut to half its length. The next restart must then still let the
			// setting be written, and a further restart must read it back.
			Files.write(run.app().getFileStreamPath(f).toPath(), Arrays.copyOf(saved, saved.length / 2));
		}
		restart().setDeviceSetting(speaker.address, "speakerFriendlyName", "Stage right");
		assertEquals("Stage right", restart().getDeviceSetting(speaker.address, "speakerFriendlyName"));
	}

	@Test
	public void persistDeviceDataKeepsTheSpeakersCurrentDataAcrossRestart() throws Exception {
		start(true);
		PeripheralActivity pa = run.openSpeaker(speaker);
		PageStandIn page = load(pa);
		call(page, pa, "setFeature", new JSONObject().put("feature", "FEATURE_VOLUME").put("value", "63"));
		// setFeature reaches the speaker asynchronously, so the wait is for element 0 of the
		// connection's speakerData volume to become 63.
		JobRun.until(() -> pa.bleWrapper.speakerData.getVolume()[0] == 63);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) pa.getThreadPool();
		// persistDeviceData is sent with exec instead of call. The wait is for the completed count
		// to pass the value taken beforehand, which means the persist task has finished.
		long done = pool.getCompletedTaskCount();
		page.exec("persistDeviceData", address());
		JobRun.until(() -> pool.getCompletedTaskCount() > done);
		String kept = restart().getDeviceSetting(speaker.address, "speakerData");
		// The setting is stored as Base64 with no line wraps. Decoded into SpeakerData, its volume
		// must be 63.
		assertEquals(63, new SpeakerData(Base64.decode(kept, Base64.NO_WRAP)).getVolume()[0]);
	}

	@Test
	public void speakerJoinsTheNetworkIsReportedAndReleasedAndTheMapIsReloaded() throws Exception {
		JBLG4Application app = start(true);
		// Read once and used in every slot lookup, since a slot is found by address together with
		// mode.
		int mode = app.getConnectionMode();
		call("networkAdd", address());
		run.await("devicePaired", speaker.address);
		// After networkAdd the speaker holds slot 1, both in this application and after a restart.
		// After networkRelease it holds slot 0 in both.
		assertEquals(1, app.findNetworkSlot(speaker.address, mode));
		JobRun.until(() -> speaker.getNetworkMemberId() == 1);
		assertEquals(1, speaker.getNetworkMemberId());
		call("retrieveNetworkListDevices", null);
		run.await("NL_MemberConnected", speaker.address);
		assertEquals(1, restart().findNetworkSlot(speaker.address, mode));
		call("networkRelease", address());
		run.await("deviceUnPaired", speaker.address);
		assertEquals(0, app.findNetworkSlot(speaker.address, mode));
		assertEquals(0, restart().findNetworkSlot(speaker.address, mode));
	}

	@Test
	public void versionDemoModeFactoryResetAndUnknownAction() throws Exception {
		JBLG4Application app = start(false);
		assertEquals("10", call("getAppVersionNumber", null));
		assertEquals("1.0.10", call("getAppVersionString", null));
		assertEquals("OK", call("setDemoMode", new JSONObject().put("demoMode", "1")));
		assertEquals("1", call("getDemoMode", null));
		// All three maps are saved first so the files exist. This way factoryReset can be seen
		// deleting every one of them.
		app.saveAdminMap();
		app.saveNetworkMapList();
		app.saveDeviceSettings();
		String[] files = {"g4NetworkMapList", "g4ADMMap", "g4DeviceSettingsMap"};
		for (String f : files) {
			assertTrue(f, app.getFileStreamPath(f).exists());
		}
		call("factoryReset", null);
		for (String f : files) {
			assertFalse(f, app.getFileStreamPath(f).exists());
		}
		// An unknown action gives an error result whose payload names the action.
		PageStandIn.Result unknown = call(run.page, run.scanning, "noSuchAction", null);
		assertTrue(unknown.error);
		assertEquals("Invalid action noSuchAction", unknown.payload);
	}

	@Test
	public void backStaysWhileASpeakerIsConnected() throws Exception {
		start(true);
		// With a speaker connected, back must leave the scanning screen open. The next test shows
		// that with none connected it finishes.
		call("backButtonPressed", null);
		assertFalse(run.scanning.isFinishing());
	}

	@Test
	public void backLeavesWithNoSpeakerConnected() throws Exception {
		start(false);
		call("backButtonPressed", null);
		assertTrue(run.scanning.isFinishing());
	}

	@Test
	public void productPageOpensInTheBrowser() throws Exception {
		start(false);
		call("openProductURL", null);
		Intent view = shadowOf(run.scanning).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent's data must be the product_url string resource.
		assertEquals(run.scanning.getString(R.string.product_url), view.getDataString());
	}

	@Test
	public void debugLogIsSavedToAFileWithTheLoggedLines() throws Exception {
		JBLG4Application app = start(false);
		// Write permission is granted before saveDebugLog. The log must land as a single .txt file
		// in the app's external files folder and hold the logged line.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		run.scanning.logMessage("line to export");
		call("saveDebugLog", null);
		File[] saved = app.getExternalFilesDir(null).listFiles((d, n) -> n.endsWith(".txt"));
		assertEquals(1, saved.length);
		assertTrue(Files.readString(saved[0].toPath()).contains("line to export"));
	}

	@Test
	public void crashReportReachesTheServerAfterTheUserConfirms() throws Exception {
		CrashReportServer server = new CrashReportServer().start(0);
		try {
			JBLG4Application app = start(false);
			// ACRA's statics keep an earlier test's application; this test's application starts it again.
			ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
			app.onCreate();
			// The form URI is pointed at the local server only after ACRA has started, so the
			// report is sent there.
			ACRA.getConfig().setFormUri(server.getUri());
			call("sendACRAreport", null);
			Intent[] dialog = new Intent[1];
			JobRun.until(() -> (dialog[0] = shadowOf(app).getNextStartedActivity()) != null);
			assertNotNull(dialog[0]);
			// Builds the dialog activity that the report request started. Clicking its positive
			// button is the user's confirmation that sends the report.
			Robolectric.buildActivity(CrashReportDialog.class, dialog[0]).setup();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			JobRun.until(() -> !server.reports.isEmpty());
			assertTrue(server.reports.get(0).contains("Report requested by developer"));
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server running.
			server.stop();
		}
	}
}

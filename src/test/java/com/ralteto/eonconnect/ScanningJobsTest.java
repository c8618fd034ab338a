/*
 * Robolectric tests of the splash and scanning screens as the user and the page drive them. The
 * splash test checks the 7 s delay before the scanning screen and that a later splash goes
 * straight on. The other tests use JobRun to scan, list, pick, connect, disconnect and blink
 * StandInSpeaker objects, and they check the events the page receives. They also cover the
 * Bluetooth enable request, the routing of a plugin's sub-activity result, and the logger screen's
 * exit result.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import java.time.Duration;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.ralteto.eonconnect.standin.PageStandIn;
import com.ralteto.eonconnect.standin.StandInSpeaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanningJobsTest {
	@Test
	public void splashPageThenScanningAfterSevenSecondsAndStraightOnLater() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		PageStandIn page = new PageStandIn(splash.findViewById(R.id.splashScreenView)).load();
		assertEquals("file:///android_asset/www/splash.html", page.url());
		// At 6900 ms nothing has started yet. 100 ms more reaches 7000 ms, and the scanning screen
		// must have been started.
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(6900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ScanningActivity.class.getName(), next.getComponent().getClassName());
		// Called with 0 before the scanning screen is built from the splash screen's intent, so no
		// speaker is in range.
		StandInSpeaker.inRange(0);
		ScanningActivity scanning = Robolectric.buildActivity(ScanningActivity.class, next).setup().get();
		assertEquals("file:///android_asset/www/main.html", shadowOf((android.webkit.WebView) scanning.findViewById(R.id.scanningWebView)).getLastLoadedUrl());
		// A second splash starts the scanning screen at once, without the clock being advanced.
		Activity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertEquals(ScanningActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void scanReportsMembersAndNonMembersAdvertising() throws Exception {
		JobRun run = new JobRun(0);
		StandInSpeaker member = new StandInSpeaker("00:00:00:00:00:01", StandInSpeaker.MODELS[0], 2, 1);
		StandInSpeaker other = new StandInSpeaker("00:00:00:00:00:02", StandInSpeaker.MODELS[1], 2, 1);
		StandInSpeaker shortName = new StandInSpeaker("00:00:00:00:00:03", "EON", 2, 1);
		// Only member is put in the network map, so it alone is reported as NL_MemberAdvertising.
		// The other model and the name "EON" come as non-members.
		run.app().addNetworkAddress(member.address, run.app().getConnectionMode());
		run.page.exec("startScanning", null);
		// scanningOn carries scanningState "1", and scanningOff carries "0".
		assertEquals("1", run.await("scanningOn", null).getString("scanningState"));
		assertEquals("Advertising", run.await("NL_MemberAdvertising", member.address).getString("speakerStatus"));
		run.await("NL_NonMemberAdvertising", other.address);
		run.await("NL_NonMemberAdvertising", shortName.address);
		run.page.exec("stopScanning", null);
		assertEquals("0", run.await("scanningOff", null).getString("scanningState"));
	}

	@Test
	public void bluetoothOffAsksToEnableAndARefusalCloses() throws Exception {
		ScanningActivity scanning = Robolectric.buildActivity(ScanningActivity.class).setup().get();
		// No JobRun or StandInSpeaker is set up here. The screen's first activity started for a
		// result must be the request to enable Bluetooth.
		Intent ask = shadowOf(scanning).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		// Refusing the request must show the toast and finish the screen.
		shadowOf(scanning).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetooth adapter needs to be turned ON!", ShadowToast.getTextOfLatestToast());
		assertTrue(scanning.isFinishing());
	}

	@Test
	public void pickedSpeakerIsAddedThenConnectedWithItsData() throws Exception {
		JobRun run = new JobRun(2);
		StandInSpeaker speaker = run.speakers.get(1);
		JSONObject connected = run.connect(speaker);
		// deviceAdded with "Connecting..." comes before deviceConnected. await still finds it
		// because it scans every event collected so far.
		assertEquals("Connecting...", run.await("deviceAdded", speaker.address).getString("speakerStatus"));
		assertEquals(speaker.name, connected.getString("speakerName"));
		assertEquals("Online", connected.getString("speakerStatus"));
		// The firmware major is compared as a string, the form in which events carry it.
		assertEquals("" + speaker.getFirmwareMajor(), connected.getString("speakerFirmwareMajor"));
	}

	@Test
	public void unsupportedModelIsRefused() throws Exception {
		JobRun run = new JobRun(0);
		// A model name outside the supported ones must give deviceNotPaired and an alert dialog,
		// with no connection made.
		StandInSpeaker speaker = new StandInSpeaker("00:00:00:00:00:03", "JBLEON699.0", 2, 1);
		int position = run.showList(speaker);
		run.scanning.getListView().performItemClick(null, position, position);
		run.await("deviceNotPaired", speaker.address);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(speaker.isConnected());
		StandInSpeaker nameless = new StandInSpeaker("00:00:00:00:00:04", StandInSpeaker.MODELS[0], 2, 1);
		position = run.showList(nameless);
		// The name is cleared after the device is listed and before the click, so the refusal has
		// to come from the name read at click time.
		shadowOf(nameless.getDevice()).setName(null);
		run.scanning.getListView().performItemClick(null, position, position);
		run.await("deviceNotPaired", nameless.address);
		assertFalse(nameless.isConnected());
	}

	@Test
	public void aPluginsSubActivityResultReachesThePlugin() throws Exception {
		JobRun run = new JobRun(1);
		int[] received = {0};
		CordovaPlugin plugin = new CordovaPlugin() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent intent) {
				received[0] = requestCode;
			}
		};
		Intent pick = new Intent(Intent.ACTION_PICK);
		// Request code 7 must come back to this plugin through the scanning screen's result
		// routing.
		run.scanning.startActivityForResult(plugin, pick, 7);
		shadowOf(run.scanning).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals(7, received[0]);
	}

	@Test
	public void disconnectGivesDeviceDisconnected() throws Exception {
		JobRun run = new JobRun(1);
		StandInSpeaker speaker = run.speakers.get(0);
		run.connect(speaker);
		run.page.exec("deviceDisconnect", new JSONObject().put("deviceAddress", speaker.address));
		assertEquals("Offline", run.await("deviceDisconnected", speaker.address).getString("speakerStatus"));
	}

	@Test
	public void blinkStateIsSetOnTheSpeakerAndShownInEvents() throws Exception {
		JobRun run = new JobRun(1);
		StandInSpeaker speaker = run.speakers.get(0);
		assertEquals("0", run.connect(speaker).getString("blinkingState"));
		run.page.exec("setBlinkState", new JSONObject().put("deviceAddress", speaker.address).put("value", "1"));
		JobRun.until(() -> speaker.getBlink() == 1);
		assertEquals(1, speaker.getBlink());
		// Read right after exec with no wait, so getBlinkState must answer within the exec call.
		String asked = run.page.exec("getBlinkState", new JSONObject().put("deviceAddress", speaker.address));
		assertEquals("1", run.page.resultsOf(asked).get(0).payload);
		// The collected events are cleared, so the await after retrieveDevices finds a new
		// deviceConnected and not the one from connecting.
		run.page.poll().clear();
		run.page.exec("retrieveDevices", null);
		assertEquals("1", run.await("deviceConnected", speaker.address).getString("blinkingState"));
	}

	@Test
	public void loggerScreenShowsTheLogAndExitsWithResultZero() throws Exception {
		JobRun run = new JobRun(0);
		run.scanning.logMessage("logged for the logger screen");
		// LoggerActivity is built directly. The line logged through the scanning screen must show
		// in its console view.
		LoggerActivity logger = Robolectric.buildActivity(LoggerActivity.class).setup().get();
		assertTrue(((TextView) logger.findViewById(R.id.logger_console_item)).getText().toString().contains("logged for the logger screen"));
		// Picking the exit item must finish the screen with result extra 0.
		logger.onOptionsItemSelected(new RoboMenuItem(R.id.exit_logger_activity));
		assertTrue(logger.isFinishing());
		assertEquals(0, shadowOf(logger).getResultIntent().getIntExtra("result", -1));
	}
}

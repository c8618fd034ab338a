/*
 * A test helper that builds the scanning screen with the flags the splash screen uses, after
 * granting fine location, and wraps its web view in a loaded PageStandIn. Tests drive the screen
 * through the page's exec calls and the native list, and they observe it through the page's
 * events. until is the one wait that everything uses. Each round it idles the main looper and
 * sleeps 10 ms, so work posted to the main thread and the app's own threads both move forward.
 * await, showList, connect and openSpeaker build on it, and each gives up after about 5 s.
 */
package com.ralteto.eonconnect;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.ralteto.eonconnect.standin.PageStandIn;
import com.ralteto.eonconnect.standin.StandInSpeaker;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The scanning screen as the splash screen opens it, its page loaded, with stand-in speakers in range. */
class JobRun {
	final List<StandInSpeaker> speakers;
	final ScanningActivity scanning;
	final PageStandIn page;

	JobRun(int speakers) throws Exception {
		this.speakers = StandInSpeaker.inRange(speakers);
		// Granted before the activity is built, so its startup already finds the permission held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanningActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		scanning = Robolectric.buildActivity(ScanningActivity.class, intent).setup().get();
		page = new PageStandIn(scanning.findViewById(R.id.scanningWebView)).load();
	}

	JBLG4Application app() {
		return (JBLG4Application) RuntimeEnvironment.getApplication();
	}

	/** Lets the main looper and the app's threads run until the condition holds (5 s at most). */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 10 ms give the 5 s limit. The condition is checked before each round, so a
		// condition that already holds costs only the final idle.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// This last idle runs main-thread work posted by whatever made the condition true. It also
		// runs when the time ran out.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the page's last event of that type about that speaker (any speaker when null). */
	static JSONObject await(PageStandIn page, String eventType, String address) throws Exception {
		// A one-element array, because the lambda cannot assign a local variable.
		JSONObject[] found = new JSONObject[1];
		until(() -> {
			try {
				// Reset each round and the whole event list scanned again, so the latest matching
				// event wins, not the first.
				found[0] = null;
				for (JSONObject e : page.events()) {
					if (e.optString("eventType").equals(eventType) && (address == null || address.equals(e.optString("speakerAddress")))) {
						found[0] = e;
					}
				}
			} catch (Exception e) {
				// BooleanSupplier cannot throw checked exceptions, so page failures are thrown
				// again unchecked.
				throw new IllegalStateException(e);
			}
			return found[0] != null;
		});
		// Fails the test, naming the event type and address, when the wait timed out.
		assertNotNull(eventType + " for " + address, found[0]);
		return found[0];
	}

	JSONObject await(String eventType, String address) throws Exception {
		return await(page, eventType, address);
	}

	/** The page shows the native list of speakers in range; its position for that speaker. */
	int showList(StandInSpeaker speaker) throws Exception {
		page.exec("showAvailableDevices", null);
		int[] position = {-1};
		until(() -> {
			// The whole adapter is scanned each round. If two rows share an address, the last
			// position wins.
			for (int i = 0; i < scanning.listAdapter.getCount(); i++) {
				if (scanning.listAdapter.getDevice(i).getAddress().equals(speaker.address)) {
					position[0] = i;
				}
			}
			return position[0] >= 0;
		});
		return position[0];
	}

	/** The user picks the speaker in the native list; waits until it is connected. */
	JSONObject connect(StandInSpeaker speaker) throws Exception {
		int position = showList(speaker);
		// The position also serves as the row id.
		scanning.getListView().performItemClick(null, position, position);
		return await("deviceConnected", speaker.address);
	}

	/** The page opens the speaker screen for a connected speaker; the screen as the platform starts it. */
	PeripheralActivity openSpeaker(StandInSpeaker speaker) throws Exception {
		page.exec("peripheralActivity", new JSONObject().put("deviceAddress", speaker.address));
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// The assignment inside the condition keeps the intent, because
		// getNextStartedActivityForResult removes it from the shadow's list once it is read.
		until(() -> (started[0] = shadowOf(scanning).getNextStartedActivityForResult()) != null);
		assertNotNull(started[0]);
		return Robolectric.buildActivity(PeripheralActivity.class, started[0].intent).setup().get();
	}
}

/*
 * The start: plays the Android host's part, and no more, on Robolectric. It launches the manifest's
 * launcher with Bluetooth on and two stand-in speakers in range, finishes the splash page's load,
 * lets 7 s pass, finishes main.html's load, binds the page's listener through the plugin, asks for a
 * scan as the page does, and prints the events that reach the page.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.ralteto.eonconnect.standin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralteto.eonconnect.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		StandInSpeaker.inRange(2);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		PageStandIn splashPage = new PageStandIn(splash.findViewById(R.id.splashScreenView)).load();
		System.out.println("page: " + splashPage.url());
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(7));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity scanning = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		PageStandIn page = new PageStandIn(scanning.findViewById(R.id.scanningWebView)).load();
		System.out.println("page: " + page.url());
		page.exec("startScanning", null);
		shadowOf(scanning.getMainLooper()).idle();
		for (JSONObject event : page.events()) {
			System.out.println("event: " + event);
		}
	}
}

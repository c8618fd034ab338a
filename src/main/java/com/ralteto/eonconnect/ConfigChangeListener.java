/*
 * Both callbacks return at once, so registering this object changes nothing on a configuration
 * change or low memory.
 */
package com.ralteto.eonconnect;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

/**
 * The application's component callbacks; the app needs nothing on a configuration change or low memory.
 */
public class ConfigChangeListener implements ComponentCallbacks {
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onLowMemory() {
	}
}

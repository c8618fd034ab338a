/*
 * A Cordova system WebView that never over-scrolls and adjusts the soft keyboard type for web form
 * inputs. After construction, usually from a layout, callers run initCordova, which first reads
 * the app's Cordova config through loadConfig and only then builds the engine and
 * CordovaWebViewImpl. The init call is passed pluginEntries and preferences, so loadConfig must
 * fill them first.
 */
package com.ralteto.eonconnect;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CordovaNoScrollWebView extends SystemWebView {
	protected ArrayList<PluginEntry> pluginEntries;
	private SystemWebViewEngine webViewEngine;
	private CordovaWebView cordovaWebView;
	private CordovaPreferences preferences;


	public CordovaNoScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CordovaNoScrollWebView(Context context) {
		super(context);
	}

	// over-scrolling is disabled
	@Override
	public boolean overScrollBy(int deltaX, int deltaY, int scrollX,
								int scrollY, int scrollRangeX, int scrollRangeY,
								int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Returning without calling super means no scroll delta is applied through this path;
		// false reports that the scroll was not clamped.
		return false;
	}

	public void initCordova(CordovaInterface cordova, Intent intent) {
		loadConfig(intent);
		webViewEngine = new SystemWebViewEngine(this);
		cordovaWebView = new CordovaWebViewImpl(webViewEngine);
		cordovaWebView.init(cordova, pluginEntries, preferences);
	}

	protected void loadConfig(Intent intent) {
		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(getContext());
		preferences = parser.getPreferences();
		// The launching intent's extras are attached to the preferences read from config, so both
		// are available to Cordova.
		preferences.setPreferencesBundle(intent.getExtras());
		pluginEntries = parser.getPluginEntries();
	}

	// numeric inputs accept decimal and signed values, an input without a class is treated as text
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection input = super.onCreateInputConnection(outAttrs);
		// The class bits are masked out first. A number field (TYPE_CLASS_NUMBER) keeps its class
		// and gains the decimal and signed flags, so "-" and "." can be typed. A field whose class
		// bits are zero gets TYPE_CLASS_TEXT.
		if ((outAttrs.inputType & InputType.TYPE_MASK_CLASS) ==
				InputType.TYPE_CLASS_NUMBER) {
			outAttrs.inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
			outAttrs.inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		} else if ((outAttrs.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_NULL) {
			outAttrs.inputType |= InputType.TYPE_CLASS_TEXT;
		}
		// Only outAttrs is changed; the connection from super is returned as is, and the input
		// method reads the edited attributes.
		return input;
	}
}

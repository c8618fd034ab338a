/*
 * Shows a Cordova-hosted splash page in a full-screen web view on first launch, then hands off to
 * ScanningActivity. onCreate parses the Cordova config into preferences and plugin entries, which
 * onResume needs to build the web view that loads the local splash page. If the application's
 * keep-alive flag is already set, onResume skips the splash and starts the scanning screen
 * directly. The web view reports page events through onMessage, which schedules the hand-off after
 * a delay, while onPause and onDestroy detach and tear down the web view outside the Development
 * flavor.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class SplashScreenActivity extends Activity implements CordovaInterface {

    protected ArrayList<PluginEntry> pluginEntries;
    private CordovaPreferences preferences;
    private Handler handler = new Handler();

    private SystemWebView splashWebView = null;
    private SystemWebViewEngine webViewEngine = null;
    private CordovaWebView cordovaWebView;

    // Plugin to call when activity result is received
    private CordovaPlugin activityResultCallback;

    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private boolean keepRunning;
    private boolean activityResultKeepRunning;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The timeout extra is added before loadConfig runs, so it is part of the extras bundle
        // that loadConfig hands to the preferences.
        this.getIntent().putExtra("loadUrlTimeoutValue", 10000);
        overridePendingTransition(R.animator.splash2scan_animation, R.animator.splash2scan_animation);
        // This must run before onResume, because cordovaWebView.init there reads pluginEntries and
        // preferences, which stay null until this call.
        loadConfig();
    }

    @Override
    protected void onResume() {
        Intent mainIntent = new Intent(SplashScreenActivity.this, ScanningActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The flag is set true on the first pass, so later resumes in the same process skip the
        // splash and go straight to the scanning screen.
        Boolean isKeepAlive = ((JBLG4Application)this.getApplicationContext()).isKeepAlive();
        if (isKeepAlive == false) {
            setContentView(R.layout.activity_splash_screen);
            ((JBLG4Application)this.getApplicationContext()).setKeepAlive(true);

            splashWebView = (SystemWebView) findViewById(R.id.splashScreenView);
            webViewEngine = new SystemWebViewEngine(splashWebView);
            this.cordovaWebView = new CordovaWebViewImpl(webViewEngine);
            // This activity is passed as the CordovaInterface, which gives plugins this activity,
            // its thread pool and the activity-result hooks below.
            cordovaWebView.init(this, pluginEntries, preferences);
            splashWebView.setBackgroundColor(Color.TRANSPARENT);

            // The web view is stretched to the full display size in pixels, overriding whatever
            // size the layout gave it.
            Display display = this.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            ViewGroup.LayoutParams params = splashWebView.getLayoutParams();
            params.width = width;
            params.height = height;
            splashWebView.setLayoutParams(params);

            if (splashWebView.getSettings() != null) {
                // With caching off, the splash page is read from the assets again on each load
                // instead of from the web view cache.
                splashWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            }

            splashWebView.loadUrl("file:///android_asset/www/splash.html");
        }  else {
            // SINGLE_TOP with CLEAR_TOP brings an existing ScanningActivity to the front and
            // clears what sits above it, rather than stacking a new copy.
            startActivity(mainIntent);
        }
        super.onResume();
    }
    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        preferences = parser.getPreferences();
        preferences.setPreferencesBundle(getIntent().getExtras());
        pluginEntries = parser.getPluginEntries();
    }
    public void onDestroy() {
        // In the Development flavor no teardown is done here, and the web view is left as it is.
        if (BuildConfig.FLAVOR.equals("Development") == false) {
            try {
                if (splashWebView != null) {
                    if (splashWebView.getParent() != null) {
                        ((ViewGroup) splashWebView.getParent()).removeView(splashWebView);
                    }
                    splashWebView.getCordovaWebView().handleDestroy();
                    splashWebView.removeAllViews();
                    splashWebView.destroy();
                    // Clearing the field makes a repeat call skip this block through the null
                    // check.
                    splashWebView = null;
                }
            } catch (Exception e) {
                Log.v("JBLG4Application", "Exception deregistering cordova on SplashScreenActivity: " + e.getMessage());
            }
        }
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (BuildConfig.FLAVOR.equals("Development") == false) {
            try {
                if (splashWebView != null) {
                    if (splashWebView.getParent() != null) {
                        ((ViewGroup) splashWebView.getParent()).removeView(splashWebView);
                    }
                }
            } catch (Exception e) {
                Log.v("JBLG4Application", "Exception deregistering cordova on SplashScreenActivity: " + e.getMessage());
            }
        }
        // The activity finishes on every pause, so going back never returns to the splash screen.
        finish();
    }
    public Activity getActivity() {
        return this;
    }
    public ExecutorService getThreadPool() {
        return this.threadPool;
    }
    public Object onMessage(String id, Object data) {
        Intent mainIntent = new Intent(SplashScreenActivity.this, ScanningActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only the page-finished event schedules the launch; every id returns null.
        if (id.equals("onPageFinished")) {
            ScanLaunchTask launchTask = new ScanLaunchTask(this, mainIntent);
            // The launch task is posted to the main-thread handler and runs 7000 ms later, e.g. 7
            // seconds after splash.html finishes loading.
            handler.postDelayed(launchTask, 7000);
        }
        return null;
    }

    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
        // This needs splashWebView, which is set only in the first branch of onResume; before that
        // the field is null.
        this.activityResultCallback.initialize(this, splashWebView.getCordovaWebView());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The plugin that started a sub-activity gets its result, once.
        if (this.activityResultCallback != null) {
            this.activityResultCallback.onActivityResult(requestCode, resultCode, data);
            this.activityResultCallback = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        this.activityResultCallback = command;
        // The previous keepRunning is saved even when command is null, but keepRunning is cleared
        // only for a non-null command.
        this.activityResultKeepRunning = this.keepRunning;
        if (command != null) {
            this.keepRunning = false;
        }

        // The stored plugin is the one that onActivityResult later gives the result to.
        super.startActivityForResult(intent, requestCode);
    }
}

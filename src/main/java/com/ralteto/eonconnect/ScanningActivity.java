/*
 * Runs the device-scanning screen. In the Production flavor it shows a Cordova web view that
 * receives device events as JSON, and in other flavors it shows a native list with an options menu
 * to start and stop scans. One DeviceConnection, kept in bleWrapper and registered with the
 * application under the key "SCANNING", drives the scanning, and its callbacks come back through
 * the BleGattListener methods. Found and advertising devices are checked against the network map
 * for the current connection mode, then connected on background threads or passed to UI-thread
 * runnables. Scan and connection state changes go through connectionEvent2JS. onResume builds the
 * views and scanner each time and onPause tears them down, so the two must stay paired.
 */
package com.ralteto.eonconnect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanningActivity extends ListActivity implements BleGattListener, CordovaInterface
{
	/**
	 * Gates the debug logging. While it is false, the only log call that still runs is the
	 * unconditional logMessage in onPause's receiver loop.
	 */
	static boolean debugEnabled = false;
    /**
     * Read from Build once per instance; getDeviceDescription combines the two for the startup log
     * line.
     */
    final String manufacturer = Build.MANUFACTURER;
    final String model = Build.MODEL;

    /**
     * Per-activity cache of connections obtained from the application's connect(). Entries are
     * added on list clicks and in connectionEvent2JS, and removed in openFirmwareUpdate. onPause
     * unregisters and removes each one, which a ConcurrentHashMap allows during iteration.
     */
    ConcurrentHashMap<String, DeviceConnection> connectedDevices = new ConcurrentHashMap<String, DeviceConnection>();

    /**
     * Created while the activity is constructed on the main thread, so the no-argument constructor
     * binds it to the main looper. scheduleScan and scheduleUiRefresh post to it.
     */
    public Handler handler = new Handler();

    /**
     * Created in the first onResume and reused afterwards, so the list rows survive pause and
     * resume. openPeripheral also reads its version lists by row position.
     */
    DeviceListAdapter listAdapter = null;

    /**
     * The scanning connection. It is created in the first onResume with the application context
     * and stored under "SCANNING". It is null until then, which is why rescanAfterBluetoothOn
     * checks it.
     */
    public DeviceConnection bleWrapper = null;
    /**
     * Set to this in onCreate and returned by getContext under the instance lock.
     */
    Context context = null;
    /**
     * Read and written only through the synchronized accessors; once it is true, onBackPressed
     * posts nothing.
     */
    private boolean stopRequested = false;

    /**
     * The Cordova plugin that will receive the result of a sub-activity.
     * This is set in the {@link #startActivityForResult(CordovaPlugin, Intent, int)} method.
     */
    private CordovaPlugin activityResultPlugin;
    private boolean activityResultKeepRunning;

    /**
     * webViewLayout is looked up only for the Production layout and stays null otherwise, so
     * showScanLayout, which sets its parameters, needs the Production layout.
     */
    LinearLayout webViewLayout;
    LinearLayout listViewLayout;
	/**
	 * Cached pool handed to Cordova plugins through getThreadPool; the activity's own background
	 * work uses new Threads instead.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

    private boolean keepRunning;

    /**
     * Looked up and initialised in onResume for Production, then destroyed and set to null in
     * onPause. sendEventToJs drops events while it is null.
     */
    private CordovaNoScrollWebView webView;
	private Boolean bondPending = false;

    /**
     * Only when this is true does a list click start bonding instead of connecting. It starts
     * false and nothing in this class changes it.
     */
    private static boolean bondOnSelect = false;


    /**
     * Starts ConnectInBackgroundRunnable for the address on a new thread and returns at once. Each
     * call makes another thread, so callers first move the connection state from 100 to 101, which
     * keeps a repeat sighting from connecting again.
     */
    public void connectInBackground(final String appAddress) 
    {
    	Thread t = new Thread(new ConnectInBackgroundRunnable(this, appAddress, this));

    	t.start();
    }

    /**
     * Takes the application's address-to-device map and hands it to PopulateScanListRunnable on
     * the UI thread, so the adapter is only touched there.
     */
    final void populateScanList() 
    {
        ConcurrentHashMap<String, BluetoothDevice> devices = ((JBLG4Application)getApplicationContext()).getConnectedDevices();
        runOnUiThread(new PopulateScanListRunnable(this, devices));
    }


	/**
	 * Posts the list reset to the UI thread and then calls startScan on the caller's thread
	 * without waiting. The scan can therefore begin before the reset has run.
	 */
	private void populateScanListWithAdvertising(final boolean clearScanFirst) 
    {
        runOnUiThread(new ScanListResetRunnable(this, clearScanFirst));
		
		// Start scanning
        if (debugEnabled) { Log.v("JBLG4Application", "populateScanListWithAdvertising() startScan()"); }
        startScan();
	}

	/**
	 * On API 23 and later a scan needs coarse or fine location permission; without it only a toast
	 * is shown and no scan starts. Older versions scan at once.
	 */
	private void startScan() 
    {
        if(isMarshmallowOrLater())
        {
            if(!hasLocationPermission())
            {
                Toast.makeText(this, "Please grant location permission to find nearby devices.", Toast.LENGTH_LONG).show();
            }
            else
            {
                bleWrapper.startScan();
            }
        }
        else
        {
            bleWrapper.startScan();
        }
    }

    /**
     * Posts scanRunnable once after scanDelayMs, which is 12000 ms. Each call adds another post
     * and none is removed here, so two quick calls fire the runnable twice.
     */
    public void scheduleScan() 
	{

		this.handler.postDelayed(this.scanRunnable, this.scanDelayMs);
	}
	
    /**
     * Field initialisers run in textual order, so handler already exists when this runnable is
     * built.
     */
    Runnable scanRunnable = new ScanTimerRunnable(this);

    private static long scanDelayMs = 12000;  // 12 seconds

	/**
	 * Reports an advertising device to the web view as a network member or non-member. The map is
	 * fetched at index connection mode minus one, so mode 1 reads map 0, and a null map counts as
	 * non-member. The advertised firmware versions are stored on the device's connection first.
	 */
	void handleAdvertisingDevice(BluetoothDevice device, int rssi, byte[] scanRecord, int firmwareRevisionMajor, int firmwareRevisionMinor)
	{		
		String address = device.getAddress();
      
		DeviceConnection bw = ((JBLG4Application)getApplicationContext()).getConnection(device.getAddress());

        bw.setFirmwareRevisionMajor(firmwareRevisionMajor);
        bw.setFirmwareRevisionMinor(firmwareRevisionMinor);

		int networkId = ((JBLG4Application)getApplicationContext()).getConnectionMode();
		ConcurrentHashMap<Integer, String> networkMap = ((JBLG4Application)getApplicationContext()).getNetworkMap(networkId - 1);
		if(networkMap == null || !networkMap.containsValue(address))
		{
			// Non member device advertising
			connectionEvent2JS(device, "NL_NonMemberAdvertising");
		}
		else
		{
			// Is a network member device
			for(Map.Entry<Integer, String> entry : networkMap.entrySet())
			{
				// containsValue has already proved a match, so this loop sends exactly one member
				// event and stops at the first matching key.
				if(entry.getValue().equals(address))
				{
					//  Found
					connectionEvent2JS(device, "NL_MemberAdvertising");
					break;
				}
			}
		}	
	}

    /**
     * Decides what to do with a device seen during a scan. A network member whose connection state
     * is 100 while the app runs is moved to state 101 and connected in the background. Any other
     * named device may be listed through HandleFoundDeviceRunnable, subject to the flavor rule
     * below.
     */
    final void handleFoundDevice(BluetoothDevice device, int rssi, byte[] scanRecord, int firmwareRevisionMajor, int firmwareRevisionMinor)
    {
        // Recorded before the address check, so the scanner's scan-and-connect device changes even
        // for a device that is dropped next.
        bleWrapper.setScanAndConnectDevice(device);

        String address = device.getAddress();
        if(address == null)
        {
            if (debugEnabled) { Log.v("JBLG4Application", "handleFoundDevice Address is null, returning"); }
            return;
        }

        DeviceConnection bw = ((JBLG4Application)getApplicationContext()).getConnection(device.getAddress());

        bw.setFirmwareRevisionMajor(firmwareRevisionMajor);
        bw.setFirmwareRevisionMinor(firmwareRevisionMinor);

		int networkId = ((JBLG4Application)getApplicationContext()).getConnectionMode();
		ConcurrentHashMap<Integer, String> networkMap = ((JBLG4Application)getApplicationContext()).getNetworkMap(networkId - 1);
		// Without a network map for the current mode the device is ignored entirely, not even
		// listed.
		if(networkMap == null)
		{
            if (debugEnabled) { Log.v("JBLG4Application", "handleFoundDevice Address: " + address + ", Name:" + device.getName() + ", networkMap is null, returning"); }
            return;
		}	   

		boolean autoConnectInProgress = false;

		int networkPosition = 0;
		// Membership is only looked up for maps of at most four entries. With five entries, a
		// member keeps position 0 and is handled like a non-member.
		if(networkMap.containsValue(address) && networkMap.size() <= 4)
		{
			// Is a network member device
			for(Map.Entry<Integer, String> entry : networkMap.entrySet())
			{
				if(entry.getValue().equals(address))
				{
					// Found
					networkPosition = entry.getKey().intValue();
					break;
				}
			}			
		}

        if (debugEnabled) { Log.v("JBLG4Application", "handleFoundDevice Address: " + address + ", Name:" + device.getName() + ", Network slot:" + networkPosition); }

        if (debugEnabled && bleWrapper.getScanAndConnectDeviceAddress() != null) { Log.v("JBLG4Application", "handleFoundDevice scanAndConnectDeviceAddress:" + bleWrapper.getScanAndConnectDeviceAddress()); }

		// A device is treated as new when it has no positive slot and is not the scanner's
		// scan-and-connect device. Position 0 covers non-members and also a member stored under
		// key 0.
		if(networkPosition <= 0 && !address.equals(bleWrapper.getScanAndConnectDeviceAddress()))
		{
	    	boolean deviceIsAdvancedInBackground = false;
	    	
	        // Names shorter than 10 characters are never listed; they only produce a log line when
	        // debugging.
	        if (device != null && device.getName() != null && device.getName().length() >= 10)
	        {
	            String name = device.getName();
	            // substring(10) is everything after the tenth character. An 11-character name
	            // ending in "0" gives "0" and sets the flag, while a 10-character name gives ""
	            // and does not.
	            if (name.substring(10).equals("0"))
	            {
	            	deviceIsAdvancedInBackground = true;
	            }	       
	            
	            if (debugEnabled) { Log.v("JBLG4Application", "handleFoundDevice Address: " + address + ", Name:" + device.getName() + ", Initialized:" + (deviceIsAdvancedInBackground ? "NO" : "YES")); }

                Integer connectionState = bw.getConnectionState();
                // connectionState is an Integer, so == 100 unboxes it; a null state throws a
                // NullPointerException here.
                if (connectionState == 100 && JBLG4Application.getRunning())
	            {
	    			autoConnectInProgress = true;	            	
	            }
	    		else
	    		{
	                if (debugEnabled) { Log.v("JBLG4Application", "handleFoundDevice Address: " + address + ", Name:" + device.getName() + ", autoConnectStarted:YES"); }
	    			autoConnectInProgress = false;
	    		}	

	    		final boolean networkIsFull;
	    		// Four or more members count as full.
	    		if(networkMap.size() >= 4)
	    			{ networkIsFull = true; }
	    		else
	    			{ networkIsFull = false; }
	    		
                if (debugEnabled) { Log.v("JBLG4Application", "handleFoundDevice Address: " + address + ", Name:" + device.getName() + ", network size:" + networkMap.size()); }

	    		// Any flavor other than Production lists every named device; Production lists one
	    		// only when all three conditions hold. For example, state 100 with the app
	    		// running, a name ending in "0" and three members gives true, true, true, and the
	    		// device is posted to the UI thread.
	    		if(!BuildConfig.FLAVOR.equals("Production") || (autoConnectInProgress && deviceIsAdvancedInBackground && !networkIsFull))
	            {
	                runOnUiThread(new HandleFoundDeviceRunnable(this, device, rssi, scanRecord, firmwareRevisionMajor, firmwareRevisionMinor));
	            }
	        } 
	        else if (debugEnabled)
	        {
                Log.v("JBLG4Application", " Device name is null?. Device: " + device + ", Name:" + device.getName());
            }
		}
		else if(bw.getConnectionState() == 100 && JBLG4Application.getRunning())
		{
			bw.setConnectionState(101);
			connectInBackground(address);
		}
    }

    /**
     * Runs BackgroundTaskRunnable for the address on a new thread; nothing here waits for it or
     * tracks it.
     */
    public void startBackgroundTask(final String address)
    {
    	Thread t = new Thread(new BackgroundTaskRunnable(this, address));

    	t.start();
    }

    /**
     * Gives the list container full width and weight 1 in its parent and makes it visible;
     * onResume uses this for the Developer layout.
     */
    public void showScanList()
    {
        LinearLayout.LayoutParams lpListView = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        listViewLayout.setLayoutParams(lpListView);
        listViewLayout.setVisibility(LinearLayout.VISIBLE);
    }

    /**
     * Restarts scanning without clearing the list, then splits the screen by weight, 0.22 to the
     * web view and 0.78 to the list, and shows both.
     */
    public void showScanLayout()
    {
        populateScanListWithAdvertising(false);	        	  

        LinearLayout.LayoutParams lpWebView = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.22f
        );

        LinearLayout.LayoutParams lpListView = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                0.78f
        );

        webViewLayout.setLayoutParams(lpWebView);
        listViewLayout.setLayoutParams(lpListView);

        listViewLayout.setVisibility(LinearLayout.VISIBLE);
        webViewLayout.setVisibility(LinearLayout.VISIBLE);
    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Only requests permissions and chooses the theme here. Views and the scanner are built in
    	// onResume, so they are rebuilt after every pause.
    	super.onCreate(savedInstanceState);

		if (debugEnabled) { logMessage("Scannning Activity running on device: " + this.getDeviceDescription()); }
		if (debugEnabled) { logMessage("Scannning Activity running is tablet: " + (((JBLG4Application)getApplicationContext()).isTablet(this)?"Yes":"No")); }

        if(isMarshmallowOrLater() && !hasLocationPermission())
        {
            // The request is asynchronous and onRequestPermissionsResult has no branch for this
            // code, so a grant takes effect at the next startScan.
            requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 39102);
        }

        context = this;

        // FLAVOR is a string constant, and identical string constants are interned, so == here
        // gives the same answer as equals. In the Production build this branch is always taken,
        // and every FLAVOR == "Developer" test below is false.
        if(BuildConfig.FLAVOR == "Production")
        {
            setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);
        }
        else
        {
            setTheme(android.R.style.Theme_Holo);
        }
    }

    /**
     * True from API 23 on: LOLLIPOP_MR1 is 22, so 22 gives false and 23 gives true.
     */
    private boolean isMarshmallowOrLater()
    {
        return (getSdkVersion() > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    private int getSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }

	/**
	 * Either coarse or fine location is enough. checkSelfPermission exists from API 23, which is
	 * why callers test isMarshmallowOrLater first.
	 */
	@SuppressLint("NewApi")
    private boolean hasLocationPermission()
    {
        return (checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) ==
                        PackageManager.PERMISSION_GRANTED);
    }

	/**
	 * Called only from uiExportLog, behind the same API 23 test.
	 */
	@SuppressLint("NewApi")
    private boolean hasStoragePermission()
    {
        return (checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Marks the application running and enabled, inflates the flavor's layout, and sets up the web
     * view or the list. It then creates or reuses the scanning connection and registers its
     * receiver. setContentView must come before the findViewById calls, and the adapter must be
     * set before a Developer scan fills it.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onResume()
    {
        super.onResume();
        
        JBLG4Application.setRunning(true);
		JBLG4Application.setEnabled(true);

        if(BuildConfig.FLAVOR == "Production")
        {
            setContentView(R.layout.activity_scanning_production);
            webViewLayout = (LinearLayout) findViewById(R.id.web_view_linear_layout);
        }
        else
        {
            setContentView(R.layout.activity_scanning_developer);                
        }  

        listViewLayout = (LinearLayout) findViewById(R.id.list_view_linear_layout);        
        
        if(debugEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            boolean isDebuggable =  (0 != (getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE));
            if (isDebuggable)  
            {
            }
        }        
        listViewLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        
        if(BuildConfig.FLAVOR == "Production")
        {
            // Cordova is initialised with this activity as its CordovaInterface and with the
            // launching intent.
            webView = (CordovaNoScrollWebView)findViewById(R.id.scanningWebView);
            webView.initCordova(this, this.getIntent() );

            // In Production the native list is hidden and the web view takes the whole display;
            // showScanLayout can make the list visible again.
            listViewLayout.setVisibility(LinearLayout.GONE);

            webView.setBackgroundColor(Color.TRANSPARENT);            

            Display display = getWindowManager().getDefaultDisplay();

            Point outSize = new Point();
            // The web view is forced to the default display's width and height in pixels.
            display.getSize(outSize);
            // Get the dimensions of the default display.
            ViewGroup.LayoutParams lpWv = webView.getLayoutParams();
            lpWv.width = outSize.x;
            lpWv.height = outSize.y;
            webView.setLayoutParams(lpWv);

            // Disable the cache
            if (webView.getSettings() != null)
            {
                // With no cache the page is read fresh from assets. That matters because onPause
                // destroys the web view and each resume loads it again.
                webView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
            }

            if (debugEnabled) { logMessage("scanningWebView.loadUrl(): file:///android_asset/www/main.html"); }
            webView.loadUrl("file:///android_asset/www/main.html");
        }
        else if(BuildConfig.FLAVOR == "Developer")
        {
        	//  Developer build
        	showScanList();
        }

        // Scanning runs in Application context
        if (bleWrapper == null) 
        {
            // Built once with the application context and reused on later resumes; the activity
            // itself is the listener passed alongside.
            bleWrapper = new DeviceConnection(this.getApplicationContext(), this);

        }
        ((JBLG4Application)getApplicationContext()).putConnection("SCANNING", bleWrapper);

        // finish() only schedules the close, so after a failed initialize the statements below
        // still run in this pass.
        if(!bleWrapper.initialize(getApplicationContext()))
        {
            if (debugEnabled) { logMessage("ERROR: BleWrapper failed to initialize"); }
            finish();
        }
        
        // Registered under "SCANNING" here and unregistered under the same key in onPause; the two
        // keys must match.
        bleWrapper.registerUpdateReceiver(this, "SCANNING");
        bleWrapper.setGattListener(this);
        
        // Quit if Bluetooth LE is not supported on this device
        if (!bleWrapper.isBleHardwareAvailable()) 
        {
            showBleUnavailableError();
        }

        // Request user to enable Bluetooth adapter
        if (!bleWrapper.isBluetoothEnabled()) 
        {
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // This is Activity's two-argument overload, not the Cordova one, so
            // activityResultPlugin is left unchanged. A cancel comes back as request code 1 and
            // ends the activity.
            startActivityForResult(enableBluetoothIntent, 1);
        }
        // Auto-connect on the scanner is off. Connections are started explicitly from
        // handleFoundDevice and list clicks.
        bleWrapper.setAutoConnectEnabled(false);

        // Initialize the list adapter, which is used by both web and dev layouts
		if(listAdapter == null)
		{
            listAdapter = new DeviceListAdapter(this);
		}

        // Set again on each resume because setContentView has replaced the view hierarchy.
        this.setListAdapter(listAdapter);

        // Only Developer starts scanning here, clearing the list first. Production starts through
        // showScanLayout or other callers.
        if(BuildConfig.FLAVOR == "Developer")
        {
	        // Start scanning for new devices here
	        populateScanListWithAdvertising(true);
        }

        LogStore.getInstance().attach(this, false);

        JBLG4Application.setAppContext(this);
    }

    /**
     * finishActivity is true only when the application has no connected devices;
     * ActivityTerminationRunnable decides what to do with it. Once a stop has been requested,
     * further back presses do nothing.
     */
    @Override
    public void onBackPressed()
    {
        boolean finishActivity = (((JBLG4Application)getApplicationContext()).getConnectedDevices().size() <= 0);
        if(!isStopRequested())
        {
            runOnUiThread(new ActivityTerminationRunnable(this, finishActivity));
        }
    }

    /**
     * Gives runnables access to Activity's own back handling. Any exception from it is swallowed
     * and only logged when debugging.
     */
    void callSuperOnBackPressed()
    {
    	 try
         {
             super.onBackPressed();
         }
         catch (Exception ex)
         {
             if (debugEnabled) { logMessage("Exception thrown by super.onBackPressed(): " + ex.getMessage()); }
         }
    }

	@Override
    public void onDestroy() 
    {
        super.onDestroy();

        if(BuildConfig.FLAVOR == "Production")
        {        
 
        }
    }

    /**
     * Undoes what onResume set up. It stops scanning, destroys the Production web view, rebuilds
     * the menu in other flavors, posts PauseUiRunnable, and unregisters the scanner and every
     * cached connection.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onPause() 
    {
        super.onPause();

        // Clears the scanning flag and then stops the scan; every place in this class that halts
        // scanning uses the same pair.
        bleWrapper.setScanning(false);
        bleWrapper.stopScan();

        if(BuildConfig.FLAVOR == "Production")
        {
	        try
	        {
	            // The order is: detach from the parent, let Cordova destroy its plugins, then
	            // destroy the view. Setting it to null makes sendEventToJs drop events and makes
	            // the next onResume build a fresh one.
	            if(webView != null)
	            {
		            // Remove the WebView from its parent
	                if(webView.getParent() != null)
	                {
	                    ((ViewGroup)webView.getParent()).removeView(webView);
	                }
	                
	                // Deregister Cordova
					webView.getCordovaWebView().handleDestroy();
					
					webView.removeAllViews();
	                webView.destroy();		                
		
					webView = null;
	            }
	        }
	        catch (Exception ex1)
	        {
	        	try
	        	{
		            if (debugEnabled) { logMessage("Exception deregistering cordova on ScanningActivity: " + ex1.getMessage()); }
	        	}
		        catch (Exception ex2)
		        {
		            if (debugEnabled) { logMessage("Exception removing cordova view on ScanningActivity: " + ex2.getMessage()); }
		        }
	        }
    	}
        
        if(!BuildConfig.FLAVOR.equals("Production"))
        {
        	invalidateOptionsMenu();      
        }
        
        runOnUiThread(new PauseUiRunnable(this));

		// The "SCANNING" key matches the registration in onResume.
		this.bleWrapper.unregisterUpdateReceiver(this, "SCANNING");
	    // Each cached connection is unregistered using its address as key and then removed. If
	    // unregistering throws, that entry stays in the map.
	    for (Map.Entry<String, DeviceConnection> conn : connectedDevices.entrySet()) 
	    {
            logMessage("Trying to unregister receiver: " + conn.getKey());

	    	try
	    	{
                conn.getValue().unregisterUpdateReceiver(this, conn.getKey());
				connectedDevices.remove(conn.getKey());
	    	}
	    	catch(Exception ex)
	    	{
	            if (debugEnabled) { logMessage("Exception thrown while trying to unregister receiver: " + ex.getMessage()); }
	    	}
	    }		
    }
    
	/**
	 * Production inflates nothing but still returns true. In other flavors the start and stop
	 * items swap on the application's scanning flag, and the indicator shows a progress layout
	 * while scanning; invalidateOptionsMenu re-runs this method.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        if(!BuildConfig.FLAVOR.equals("Production"))
        {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.scanning, menu);
            if(!debugEnabled)
            {
            	// The logger item is hidden whenever debug output is off.
            	menu.findItem(R.id.show_logger_activity).setVisible(false);
            }

            if (((JBLG4Application)getApplicationContext()).isScanning()) 
            {
                menu.findItem(R.id.scanning_start).setVisible(false);
                menu.findItem(R.id.scanning_stop).setVisible(true);
                menu.findItem(R.id.scanning_indicator).setActionView(R.layout.progress_indicator);
            } 
            else 
            {
                menu.findItem(R.id.scanning_start).setVisible(true);
                menu.findItem(R.id.scanning_stop).setVisible(false);
                menu.findItem(R.id.scanning_indicator).setActionView(null);
            }
        }
        return true;
    }

    /**
     * Actions are ignored in Production. Start posts the UI change, arms the scan timer, refills
     * the list from connected devices in Developer, and leaves the actual start to
     * ScanStartMenuRunnable. Stop halts the scanner directly, and the menu is then rebuilt to
     * match.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        if(!BuildConfig.FLAVOR.equals("Production"))
        {
            // Handle item selection
            switch (item.getItemId()) 
            {
                case R.id.scanning_start:
                    runOnUiThread(new ScanStartUiRunnable(this));
    
    	      		// Restart scan timer
                    scheduleScan();
                    
                    if(BuildConfig.FLAVOR == "Developer")
                    {
                        populateScanList();
                    }

                    // Start scanning
                    if (debugEnabled) { Log.v("JBLG4Application", "onOptionsItemSelected() startScan()"); }

                    runOnUiThread(new ScanStartMenuRunnable(this));

                    break;
    
                case R.id.scanning_stop:
                    bleWrapper.setScanning(false);
                    bleWrapper.stopScan();

                    runOnUiThread(new ScanStopUiRunnable(this));
                    
                    break;
                    
                case R.id.show_logger_activity:
        			openLoggerActivity();
                    break;
                default:
                    break;
            }
        }    	      

    	if(!BuildConfig.FLAVOR.equals("Production"))
        {
        	invalidateOptionsMenu();      
        }
        
        return true;
    }

	/**
	 * Scanning stops before anything else, so every click ends the scan. The device then goes to
	 * bonding when bondOnSelect is set, or to a fresh connect. If its connection is already
	 * connecting or connected, it goes straight to PeripheralActivity.
	 */
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
		bleWrapper.setScanning(false);
		bleWrapper.stopScan();

		BluetoothDevice device = listAdapter.getDevice(position);
        // A position with no device ends the click, with the scan already stopped.
        if (device == null) return;

        bleWrapper.setScanAndConnectDevice(device);
        // isBonding keeps a second click from starting another bond. The flag is set before
        // createBond, so it stays set even if that call throws.
        if(bondOnSelect && !bleWrapper.isBonding())
        {	    	
	        bleWrapper.setBonding(true);

        	runOnUiThread(new ShowBondProgressRunnable(this));
			
			try
			{
				boolean pairCalled = bleWrapper.createBond(device);
                if (debugEnabled)
                {
                    if (pairCalled) { logMessage("Bond successfully initiated for device: " + device.getAddress()); }
                    else { logMessage("Could not initiate bond process for device: " + device.getAddress()); }
                }
			}
			catch(Exception ex)
			{
                if (debugEnabled) { logMessage("ERROR: Exception thrown when initiating Bond process for device: " + device.getAddress() + ". Message" + ex.getMessage()); }
			}
			
    		// The wait for the bond result runs on its own thread, so the UI thread is not
    		// blocked.
    		Thread t = new Thread(new BondWaitRunnable(this, device));

    		t.start();
        }
        else
        {   
			String addressInMap = device.getAddress();

			// connect is called on every click, but its result is cached only the first time for
			// this address.
			DeviceConnection bwrapper = ((JBLG4Application)getApplicationContext()).connect(addressInMap, getActivity());

			if(!connectedDevices.containsKey(addressInMap))
			{
				connectedDevices.put(addressInMap, bwrapper);
			}

            if(!bwrapper.isConnecting() && !bwrapper.isConnected())
            {
                // A name that is null or does not wholly match one of the four patterns counts as
                // unsupported. The user gets a failure alert, the UI refreshes, and the web view
                // receives "deviceNotPaired". Each dot in the pattern matches any single
                // character, and matches needs the whole name, so an extra trailing character
                // fails.
                DeviceConnection bw = ((JBLG4Application)getApplicationContext()).getConnection(device.getAddress());

                // Check for a supported speaker model name
                if(bw.getDevice().getName() == null || !bw.getDevice().getName().matches("JBLEON610.0|JBLEON612.0|JBLEON615.0|JBLEON618.0"))
                {
                    runOnUiThread(new ConnectionFailedAlertRunnable(this));

                    refreshUi();

                    connectionEvent2JS(device, "deviceNotPaired");
                }
                else
                {
                    int connectionState = bw.getConnectionState();
                    // State 100 becomes 101 before the connect thread starts, the same step
                    // handleFoundDevice takes, so a later scan sighting does not start a second
                    // connect.
                    if(connectionState == 100)
                    {
                        connectionState = 101;
                        bw.setConnectionState(connectionState);
                    }
                                                   
                    if(BuildConfig.FLAVOR == "Production")
                    {
                        runOnUiThread(new DeviceAddedProgressRunnable(this));
                    }
                
                    // Pass to JS also
                    connectionEvent2JS(device, "deviceAdded");
                
                    // Connect here
                    connectInBackground(addressInMap);
                }
            }
            else
            {
                // Already connecting or connected: open the peripheral screen with this row's
                // firmware versions.
                openPeripheral(device, position);
            }
        }	
	}

	/**
	 * Avoids repeating the manufacturer when the model already starts with it. Manufacturer "abc"
	 * with model "abc x1" gives "Abc x1", and with model "x1" gives "Abc x1". The prefix test is
	 * case-sensitive.
	 */
	public String getDeviceDescription()
	{
	    String result;

	    if (model.startsWith(manufacturer)) {
	        result = capitalize(model);
	    } else {
	        result = capitalize(manufacturer) + " " + model;
	    }
	    return result;
	}

	/**
	 * Upper-cases only the first character: "abc" gives "Abc", "Abc" is returned unchanged, and
	 * null or empty gives "".
	 */
	private String capitalize(String s)
	{
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	}

	public synchronized Context getContext() 
	{
		return this.context;
	}

	private synchronized boolean isStopRequested() 
	{
		return this.stopRequested;
	}

	/**
	 * Package-private, so classes in this package can set the flag that onBackPressed checks.
	 */
	synchronized void setStopRequested(boolean b) 
	{
		this.stopRequested = b;
	}
	
    /**
     * Callable from any thread; the refresh itself runs on the UI thread.
     */
    public void refreshUi() {
    	runOnUiThread(new RefreshUIRunnable(this));
    }
	
	private void openLoggerActivity() 
	{
		Intent loggerIntent = new Intent(this, LoggerActivity.class);
		startActivity(loggerIntent);
	}
	
	/**
	 * Looks up the connection by address three times and passes its device and stored firmware
	 * versions on. The address must already have a connection in the application.
	 */
	public void openPeripheralByAddress(String address)
	{                	
	    openPeripheralForResult(((JBLG4Application)getApplicationContext()).getConnection(address).getDevice(),
	    		((JBLG4Application)getApplicationContext()).getConnection(address).getFirmwareMajor(), 
	    		((JBLG4Application)getApplicationContext()).getConnection(address).getFirmwareMinor()
    			);		
	}

	/**
	 * Unlike openPeripheral, this uses request code 3, so a returned "result" extra of 1 makes
	 * onActivityResult take the back-press path. Scanning stops first, and the menu is rebuilt
	 * outside Production.
	 */
	public void openPeripheralForResult(BluetoothDevice device, int firmwareRevisionMajor, int firmwareRevisionMinor) 
	{
		// Launch the peripheral activity to transfer control of this connection
        final Intent intent = new Intent(this, PeripheralActivity.class);                  
        intent.putExtra("BLE_DEVICE_NAME", device.getName());  
        intent.putExtra("BLE_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("EXTRAS_FIRMWARE_VERSION_MAJOR", firmwareRevisionMajor);
        intent.putExtra("EXTRAS_FIRMWARE_VERSION_MINOR", firmwareRevisionMinor);

		bleWrapper.setScanning(false);
		bleWrapper.stopScan();

		runOnUiThread(new PeripheralForResultUiRunnable(this));
        
		if(!BuildConfig.FLAVOR.equals("Production"))
        {
        	invalidateOptionsMenu();      
        }	

		startActivityForResult(intent, 3); 
	}	

	/**
	 * Reads firmware versions from the adapter lists at the clicked position, so those lists must
	 * line up with the rows. No result is expected back.
	 */
	public void openPeripheral(BluetoothDevice device, int position) 
	{
		// Launch the peripheral activity to transfer control of this connection
        final Intent intent = new Intent(this, PeripheralActivity.class);                  
        intent.putExtra("BLE_DEVICE_NAME", device.getName());  
        intent.putExtra("BLE_DEVICE_ADDRESS", device.getAddress());

		intent.putExtra("EXTRAS_FIRMWARE_VERSION_MAJOR", listAdapter.majorVersions.get(position));
        intent.putExtra("EXTRAS_FIRMWARE_VERSION_MINOR", listAdapter.minorVersions.get(position));
        
		bleWrapper.setScanning(false);
		bleWrapper.stopScan();

		runOnUiThread(new PeripheralUiRunnable(this));
        
		if(!BuildConfig.FLAVOR.equals("Production"))
        {
        	invalidateOptionsMenu();      
        }
		
		this.startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{   	
	    // The plugin that started a sub-activity gets its result, once.
	    if (activityResultPlugin != null)
	    {
	        activityResultPlugin.onActivityResult(requestCode, resultCode, data);
	        activityResultPlugin = null;
	    }
	    // Code 1 is the enable-Bluetooth request: a cancel ends the activity and returns without
	    // calling super. Code 3 with RESULT_OK and an int extra "result" of 1 acts as a back
	    // press. Other codes, including 2, just reach super.
	    if (requestCode == 1) 
	    {
	        if (resultCode == Activity.RESULT_CANCELED) {
	            //Bluetooth adapter disabled
	            showBluetoothOffError();
	            return;
	        }
	    }
	    else if(requestCode==3 && resultCode==RESULT_OK && (data != null && data.getExtras() != null) && data.getExtras().getInt("result")==1)
	    {
	    	this.onBackPressed();
	    }
	    
	    super.onActivityResult(requestCode, resultCode, data);
	}   


	/**
	 * The local bleWrapper shadows the scanning field, so every call below works on the device's
	 * own connection. Its receiver is unregistered and it leaves connectedDevices before
	 * FirmwareUpdateActivity starts with request code 2.
	 */
	public void openFirmwareUpdate(BluetoothDevice device)
	{
		// Firmware Update
        final String address = device.getAddress();      

        DeviceConnection bleWrapper = ((JBLG4Application)getApplicationContext()).getConnection(address);

        if (bleWrapper == null) 
        {
            if (debugEnabled) { logMessage("Scanning Activity: startFirmwareUpdateActivity: BleWrapper not found for device "+address); }
			return;
        }
        else
        {
    		if(bleWrapper.isBonding())
    		{
        		Thread t = new Thread(new FirmwareUpdatePrepareRunnable(this, bleWrapper));

        		t.start();

        		// Busy-wait while the device still reports as paired
        		while(bleWrapper.isPaired())
        		{
        		}
    		}
    		
    		if(BuildConfig.FLAVOR == "Developer")
    		{
        		runOnUiThread(new FirmwareUpdateDevDialogRunnable(this));
    		}

           	bleWrapper.unregisterUpdateReceiver(getActivity(), address);
   			if(connectedDevices.containsKey(address))
   			{
   				connectedDevices.remove(address);
   			}

            final Intent intent = new Intent(this.getApplicationContext(), FirmwareUpdateActivity.class);
            intent.putExtra("BLE_DEVICE_NAME", bleWrapper.getDevice().getName());
            intent.putExtra("BLE_DEVICE_ADDRESS", bleWrapper.getDevice().getAddress());

            startActivityForResult(intent, 2);
        }
	}
	
	/**
	 * The device's connection is looked up again. If the first member-ID byte is nonzero and the
	 * firmware is out of date, firmware update opens before the "deviceConnected" event. While the
	 * app runs, scanning then restarts on the scanner connection, not on the device's.
	 */
	@Override
	public void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device)
	{
		final String address = device.getAddress();      
	
		DeviceConnection mBleWrapper = ((JBLG4Application)getApplicationContext()).getConnection(address);
		if (mBleWrapper == null) 
		{
            if (debugEnabled) { logMessage("Scanning Activity: uiDeviceConnected: BleWrapper not found for device "+address); }
			return;
		}
		else
		{  
            byte memberId = mBleWrapper.speakerData.getNetworkMemberId()[0];

			if(!mBleWrapper.isFirmwareUpToDate() && memberId != 0)
			{
			    openFirmwareUpdate(device);
			}

			connectionEvent2JS(device, "deviceConnected");	    		
    
			// Notify the app activity of completed connect
			if(JBLG4Application.getRunning())
			{
				bleWrapper.restartScan();
			}   
    	}
	}        	

	/**
	 * Sent as "deviceDisconnected", which connectionEvent2JS labels Offline.
	 */
	@Override
	public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device)
	{
		connectionEvent2JS(device, "deviceDisconnected");	                    
	}
	
	/**
	 * Sent as "connectionTimedOut", also labelled Offline.
	 */
	@Override
	public void uiDeviceConnectTimeout(BluetoothGatt gatt,
			BluetoothDevice device) 
	{
		connectionEvent2JS(device, "connectionTimedOut");	    		                    
	}
	
	/**
	 * The progress, status, characteristic, write and RSSI callbacks have empty bodies. The
	 * activity reacts only to scan, connect, disconnect and key-verification events.
	 */
	@Override
	public void uiProgressUpdate(long progress,
			long dataSizeBytes) 
	{
	}
	
	@Override
	public void uiStatusMessage(BluetoothGatt gatt, String status)
	{}

	@Override
	public void uiStatusUpdate(String first, String second)
	{}

	@Override
	public void uiNewValueForCharacteristic(BluetoothGatt gatt,
			BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String strValue, int intValue,
			byte[] rawValue, String timestamp) {
	}
	
	@Override
	public void uiDevicesDiscovered(BluetoothGatt gatt,
			BluetoothDevice device, List<BluetoothGattService> services) {
	}

	@Override
	public void uiCharacteristicForService(BluetoothGatt gatt,
			BluetoothDevice device, BluetoothGattService service,
			List<BluetoothGattCharacteristic> chars) {
	}

	@Override
	public void uiCharacteristicsDetails(BluetoothGatt gatt,
			BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic) {
	}
	
	/**
	 * Scan results come in on the callback's thread and move to the UI thread before
	 * DeviceFoundRunnable handles them.
	 */
	@Override
	public void uiDeviceFound(BluetoothDevice device, int rssi,
			byte[] scanRecord, int firmwareRevisionMajor, int firmwareRevisionMinor) 
	{
		runOnUiThread(new DeviceFoundRunnable(this, device, rssi, scanRecord, firmwareRevisionMajor, firmwareRevisionMinor));
	}
	
	
	/**
	 * Each line gets a year.month.day hour:minute:second.millisecond stamp in the US locale and a
	 * trailing newline. A new formatter per call means no SimpleDateFormat instance is shared
	 * between threads.
	 */
	public void logMessage(String message) 
	{
		String currentTime = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.US).format(new Date());
		LogStore.getInstance().append(currentTime + " : " + message + "\n");
	}

	/**
	 * On API 23 and later without storage permission, this only asks. onRequestPermissionsResult
	 * calls it again on a grant, and that call takes the else branch. The file name is the current
	 * time in yyyyMMdd-HHmmss.SSS form.
	 */
	@SuppressLint("NewApi")
	public void uiExportLog() 
	{
        if (isMarshmallowOrLater() && !hasStoragePermission())
        {
            requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 87467);
        }
        else  // assume permission is granted
        {
            final String fileName					= new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.US).format(new Date());

            runOnUiThread(new ExportLogRunnable(this, fileName, this));
        }
	}

    /**
     * Both error helpers end the activity after the toast; finish does not stop the caller's
     * remaining statements.
     */
    private void showBluetoothOffError()
    {
        Toast.makeText(this, "Bluetooth adapter needs to be turned ON!", Toast.LENGTH_LONG).show();
        finish();
    }

    private void showBleUnavailableError()
    {
        Toast.makeText(this, "Bluetooth LE Hardware is required but not available", Toast.LENGTH_LONG).show();
        finish();
    }

	/**
	 * Scan state events carry no device, so connectionEvent2JS sends them without looking up a
	 * connection.
	 */
	@Override
	public void uiScanningOn() 
	{
        connectionEvent2JS(null, "scanningOn");// Pass to JS also
	}


	@Override
	public void uiScanningOff() 
	{
        connectionEvent2JS(null, "scanningOff");	// Pass to JS also
	}

	@Override
	public void uiDeviceConnecting(BluetoothGatt gatt, BluetoothDevice device) 
	{
		// Connecting and disconnecting are shown through UI-thread runnables, not through
		// connectionEvent2JS.
		runOnUiThread(new DeviceConnectingRunnable(this, device));
	}

	@Override
	public void uiDeviceDisconnecting(BluetoothGatt gatt, BluetoothDevice device) {
		runOnUiThread(new DeviceDisconnectingRunnable(this, device));
	}

	@Override
	public void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service, BluetoothGattCharacteristic ch,
			String description) 
	{
		
	}
	
	@Override
	public void uiFailedWrite(BluetoothGatt gatt, 
			BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic ch,
			String description) {
		
	}

	@Override
	public void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device,
			int rssi) {
		
	}

	@Override
	public void uiClientKeyVerificationError(BluetoothGatt gatt,
			BluetoothDevice device) {
        // The only error callback forwarded; connectionEvent2JS labels it ERROR in speakerStatus.
        connectionEvent2JS(device, "deviceClientKeyVerificationError");

	}

	public void startFirmwareUpdateInBackground(final String address)
    {
       // The activity reference is fetched on the calling thread and passed into the update
       // thread.
       final Activity activityReference = this.getActivity();
            		
        Thread t = new Thread(new FirmwareUpdateBackgroundRunnable(this, address, activityReference));

		t.start();
    }
    
    
    public void startNetworkTask(final String address)
    {
    	// Same fire-and-forget thread pattern, with NetworkTaskRunnable.
    	Thread t = new Thread(new NetworkTaskRunnable(this, address));

    	t.start();
    }

	/**
	 * Only a true result from addDeviceAsNetworkMember on a paired device posts
	 * NetworkAddRunnable; an unpaired device is reported as "deviceNotPaired". Once the connection
	 * is found, completeNetworkAdd runs on every path, whether or not the add succeeded.
	 */
	public void addNetworkMember(final String address)
    {
    	final DeviceConnection bleWrapper = ((JBLG4Application)getApplicationContext()).getConnection(address);
    	if(bleWrapper == null)
    	{
            if (debugEnabled) { Log.v("JBLG4Application", "networkAdd() device BleWrapper object not found for device: " + address); }
    		return;
    	}
    	else
    	{
            if (debugEnabled) { Log.v("JBLG4Application", "networkAdd() called for device: " + address); }
    	}
    	
    	if(bleWrapper.isPaired())
    	{
    		boolean networkAdd = bleWrapper.addDeviceAsNetworkMember();
            if (debugEnabled) { Log.v("JBLG4Application", "networkAdd(): addDeviceAsNetworkMember() returned: " + networkAdd); }
    		if(networkAdd)
    		{
    			runOnUiThread(new NetworkAddRunnable(this, address, networkAdd, bleWrapper));
    		}
    	}
    	else
    	{
            connectionEvent2JS(bleWrapper.getDevice(), "deviceNotPaired");	    		                    
    	}
 		bleWrapper.completeNetworkAdd();
    }
    
    /**
     * Only the exact strings "0" and "1" change the flag; other values are ignored. Map keys are
     * unique, so at most one connection changes.
     */
    public void setSpeakerFlag(String address, String flagValue)
    {
	    for (Map.Entry<String, DeviceConnection> conn : ((JBLG4Application)getApplicationContext()).getDeviceConnections().entrySet()) 
	    {
	    	if(!conn.getKey().equals(address))
	    		continue;

            if(flagValue.equals("0"))
            {
                conn.getValue().setSpeakerFlag(false);
            }
            else if(flagValue.equals("1"))
            {
                conn.getValue().setSpeakerFlag(true);
            }
	    }		
    }

    /**
     * Works in two passes. First, every paired, connected and not-connecting connection other than
     * "SCANNING" is reported as "NL_MemberConnected". Then each address in the current network map
     * with no connection gets one created, registered and reported "NL_MemberDisconnected", and so
     * does any matching connection in state 100.
     */
    public void retrieveNetworkListDevices()
    {
        //  Update network screen
        int networkId = ((JBLG4Application)getApplicationContext()).getConnectionMode();
        ConcurrentHashMap<Integer, String> networkMap = ((JBLG4Application)getApplicationContext()).getNetworkMap(networkId - 1);
	        
	 	// A null map is only logged here. The connected pass still runs, and the return comes just
	 	// before the map pass.
	 	if(networkMap == null)
     	{
            if (debugEnabled) { logMessage("BleWrapper.retrieveNetworkListDevices(): networkMap is null, returning"); }
     	}

        //  Update all connected speakers that are part of the network to Connected
        ConcurrentHashMap<String, DeviceConnection> bleWrappers = ((JBLG4Application)getApplicationContext()).getDeviceConnections();
        for(Map.Entry<String, DeviceConnection> entry : bleWrappers.entrySet())
        {	        	
            if(entry.getKey().equals("SCANNING"))
            {
            	continue;
            }

            DeviceConnection mBleWrapper = entry.getValue();
            if(mBleWrapper != null && mBleWrapper.isPaired() && mBleWrapper.isConnected() && !mBleWrapper.isConnecting())
            {
				// Pass to JS also
				connectionEvent2JS(mBleWrapper.getDevice(), "NL_MemberConnected");

            }
	    }

        if(networkMap == null)
        {
            return;
        }

        //  Traverse network list
        for(Map.Entry<Integer, String> entry : networkMap.entrySet())
        {
        	String address = entry.getValue();

        	//  Try to match address to BleWrapper and if not found, create new one
        	boolean found = false;
            
            DeviceConnection mBleWrapper = null;
            
            // Searches every connection by device address. If nothing matches, mBleWrapper holds
            // the last entry visited, so only found decides the branch.
            for(Map.Entry<String, DeviceConnection> connection : bleWrappers.entrySet())
            {
            	mBleWrapper = connection.getValue();
            	
            	if(address.equals(mBleWrapper.getDeviceAddress().toString()))
            	{
            		found = true;
            		break;
            	}
            }
            
            if(!found)
            {
                // Create new BleWrapper
     			try
        		{
            		// A constructor failure abandons the remaining map entries. A failed
            		// initialize, by contrast, is only logged, and the entry is still built.
            		mBleWrapper = new DeviceConnection(getApplicationContext(), this);
        		}
        		catch(Exception e)
        		{
                    if (debugEnabled) { logMessage("Exception thrown creating BleWrapper object: BleWrapper.retrieveNetworkListDevices(): " + e.getMessage()); }
        			return;                			
        		}
    			if (!mBleWrapper.initialize(getApplicationContext())) 
    			{
    	            if (debugEnabled) { logMessage("ERROR: BleWrapper failed to initialize"); }
    	        }

    			// getRemoteDevice needs a valid Bluetooth address string. The new connection is
    			// stored under that address in both application maps.
    			BluetoothDevice mDevice = mBleWrapper.getBluetoothAdapter().getRemoteDevice(address);
    			mBleWrapper.setDevice(mDevice);
    			mBleWrapper.setDeviceAddress(address);
        		((JBLG4Application)getApplicationContext()).putConnection(address, mBleWrapper);
        		((JBLG4Application)getApplicationContext()).putDevice(address, mDevice);
                
                // Loaded speaker data supplies the member ID, name bytes and blinking states that
                // connectionEvent2JS reads. Because the new entry is not yet in connectedDevices,
                // that event also calls the application's connect for it.
                mBleWrapper.speakerData = mBleWrapper.loadSpeakerData(address);

                // Pass to JS also
    			connectionEvent2JS(mDevice, "NL_MemberDisconnected");
            }
            else	if(mBleWrapper != null && mBleWrapper.getConnectionState() == 100)
        	{
				// Pass to JS also
				connectionEvent2JS(mBleWrapper.getDevice(), "NL_MemberDisconnected");
            }
        }
    }
    
    public void rescanAfterBluetoothOn()
    {
		// Acts only once onResume has created the scanner: it posts the UI reset, then starts a
		// scan subject to the location check.
		if(bleWrapper != null)
		{
			runOnUiThread(new RescanUiRunnable(this));
			
			startScan();
    	}    	
    }
    
    public void scheduleUiRefresh()
    {
		// Posts through handler rather than runOnUiThread, so the refresh is always queued, even
		// when called on the UI thread.
		handler.post(new UiRefreshRunnable(this));
    }
    
    /**
     * Same two passes as retrieveNetworkListDevices, but it sends "deviceConnected" and
     * "deviceDisconnected". A map address with no connection posts MissingNetworkMemberRunnable
     * instead of creating one.
     */
    public void updateDeviceConnectionStates()
    {
        //  Update network screen
        int networkId = ((JBLG4Application)getApplicationContext()).getConnectionMode();
        ConcurrentHashMap<Integer, String> networkMap = ((JBLG4Application)getApplicationContext()).getNetworkMap(networkId - 1);
        
        //  Update all connected speakers that are part of the network to Connected
        ConcurrentHashMap<String, DeviceConnection> bleWrappers = ((JBLG4Application)getApplicationContext()).getDeviceConnections();
        for(Map.Entry<String, DeviceConnection> entry : bleWrappers.entrySet())
        {	        	
            if(entry.getKey().equals("SCANNING"))
            {
            	continue;
            }

            DeviceConnection mBleWrapper = entry.getValue();
            if(mBleWrapper != null && mBleWrapper.isPaired() && mBleWrapper.isConnected() && !mBleWrapper.isConnecting())
            {
				//  Notify the JS client
				connectionEvent2JS(mBleWrapper.getDevice(), "deviceConnected");				
            }	            	
	     }
 
	     if(networkMap != null)
	     {
            for(Map.Entry<Integer, String> entry : networkMap.entrySet())
            {
            	String address = entry.getValue();

            	//  Try to match address to BleWrapper
            	boolean found = false;
                
                DeviceConnection mBleWrapper = null;
                
                for(Map.Entry<String, DeviceConnection> connection : bleWrappers.entrySet())
                {
                	mBleWrapper = connection.getValue();
                	if(address.equals(mBleWrapper.getDeviceAddress().toString()))
                	{
                		found = true;
                		break;
                	}
                }

                if(!found)
                {
    				runOnUiThread(new MissingNetworkMemberRunnable(this, address));
                }
                else	if(mBleWrapper != null && mBleWrapper.getConnectionState() == 100)
            	{
					// Pass to JS also
					connectionEvent2JS(mBleWrapper.getDevice(), "deviceDisconnected");
                }
            }
	     }
    }

    /**
     * Turns a flat key, value, key, value list into a JSON object beside eventType. The loop stops
     * at size minus one, so an unpaired trailing key is dropped: ["a","1","b"] yields only a=1.
     * The event reaches reportEvent only while the web view and its plugin manager exist.
     */
    private void sendEventToJs(String eventType, List<String> map) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("eventType", eventType);
            for (int i=0; i<map.size()-1; i+=2)
            {
                String key = map.get(i);
                String value = map.get(i+1);
                jsonObj.put(key, value);
            }
        } catch (JSONException e) {
            // A failed put is only printed, and the partly filled object is still sent.
            e.printStackTrace();
        }

        if (webView != null && webView.getCordovaWebView().getPluginManager() != null)
        {
            JBLG4Plugin junction = ((JBLG4Plugin)(webView.getCordovaWebView().getPluginManager().getPlugin("JBLG4Plugin")));
            junction.reportEvent(jsonObj);
        }
    }

    /**
     * A non-null device is matched against the application's connections by address. An unknown
     * device ends the call, except for the two scanning events, which need no device. A device not
     * yet in connectedDevices is connected through the application first, and a null result drops
     * the event. Only the Production flavor sends anything.
     */
    public void connectionEvent2JS(BluetoothDevice device, String event) {
        if (event == null)
        {
            if (debugEnabled) { logMessage("connectionEvent2JS called with null event"); }
            return;
        }

        String devStr = "";
        if (device != null)
        {
            devStr = device.getAddress();
        }

        if (debugEnabled) { logMessage("connectionEvent2JS: device:" + devStr + ", event: " + event); }
        DeviceConnection deviceConnection = null;

        ConcurrentHashMap<String, DeviceConnection> connections =((JBLG4Application)getApplicationContext()).getDeviceConnections();
		for(Map.Entry<String, DeviceConnection> connection : connections.entrySet())
		{
			if(device != null && connection.getKey().equals(devStr))
			{
				deviceConnection = connection.getValue();	

				if(!connectedDevices.containsKey(devStr))
				{
					final DeviceConnection bwrapper = ((JBLG4Application)getApplicationContext()).connect(devStr, getActivity());
		               	if(bwrapper == null)
		               	{
		               		return;
		               	}
					connectedDevices.put(devStr, bwrapper);
				}
				break;
			}
		}

        List<String> paramMap = new ArrayList<>();

        // Past this test, a device event always has a connection.
        if (deviceConnection == null && !event.equals("scanningOff") && !event.equals("scanningOn"))
        {
            return;
        }

        if (event.equals("scanningOff"))
        {
            paramMap.add("scanningState");
            paramMap.add("0");
            if(BuildConfig.FLAVOR == "Production")
            {
                sendEventToJs(event, paramMap);
            }
            return;
        }

        if (event.equals("scanningOn"))
        {
            paramMap.add("scanningState");
            paramMap.add("1");
            if(BuildConfig.FLAVOR == "Production")
            {
                sendEventToJs(event, paramMap);
            }
            return;
        }

        // From here on, device is non-null. deviceConnection is only set inside the device != null
        // branch above, so the device.getAddress() calls below rely on that.
        if(deviceConnection.speakerData == null)
        {
        	if (debugEnabled) { logMessage("ERROR: device: " + devStr + " mJBLG4SpeakerData is null"); }
        	return;
        }

        // Only the first member-ID byte is reported, so the array needs at least one element.
        byte memberId = deviceConnection.speakerData.getNetworkMemberId()[0];

		paramMap.add("enforceFirmwareUpdate");
		if (FirmwareConfig.enforceFirmwareUpdate) paramMap.add("true");
		else paramMap.add("false");

		paramMap.add("networkId");
		paramMap.add(""+((JBLG4Application)getApplicationContext()).getConnectionMode());

		paramMap.add("networkMemberId");
		paramMap.add(""+memberId);

        paramMap.add("speakerName");
        // "deviceUnPaired" takes its name from the connection; other events use the device name.
        // When the device name is missing, the stored name bytes are used, but only a 12-byte
        // array gives a value: its first 11 characters after decoding with the default charset.
        // Any other length gives "".
        if (event.equals("deviceUnPaired"))
        {
        	paramMap.add(deviceConnection.getSpeakerName());
        }
        else if (device.getName() == null) {
            byte[] speakerName = deviceConnection.speakerData.getSpeakerNameBytes();

            if (speakerName.length == 12)
            {
                paramMap.add(new String(speakerName).substring(0, 11));
            }
            else
            {
                paramMap.add("");
            }
        }
        else
		{
            paramMap.add(device.getName());
        }

        paramMap.add("speakerAddress");
        paramMap.add(devStr);

        paramMap.add("speakerFriendlyName");
        // The friendly name is a per-device application setting; null and empty both send "".
        final String friendlyName = ((JBLG4Application)getApplicationContext()).getDeviceSetting(
        		device.getAddress(), "speakerFriendlyName"
    		);
        if (friendlyName != null && friendlyName.length() > 0)
        {
            paramMap.add(friendlyName);
        }
        else
        {
            paramMap.add("");
        }

        paramMap.add("needsFirmwareUpdate");
        if (!deviceConnection.isFirmwareUpToDate())
        {
        	paramMap.add("true");
        }
        else 
        {
        	paramMap.add("false");
        }        

        paramMap.add("speakerFirmwareMajor");
        paramMap.add(deviceConnection.getFirmwareMajor() + "");

        paramMap.add("speakerFirmwareMinor");
        paramMap.add(deviceConnection.getFirmwareMinor() + "");

        paramMap.add("blinkingState");
        byte[] blinkingStates = deviceConnection.speakerData.getBlinkingStates();
        // Only the second blinking-state byte is checked: 0 sends "0", and any other value sends
        // "1".
        if (blinkingStates[1]==0) paramMap.add("0");
        else paramMap.add("1");

        paramMap.add("speakerStatus");
        // An event outside this chain adds the "speakerStatus" key with no value. Since that key
        // is last and unpaired, sendEventToJs drops it.
        if (event.equals("deviceConnected")) {
            paramMap.add("Online");
        }
        else if(event.equals("deviceDisconnected")) {
            paramMap.add("Offline");
        }
        else if(event.equals("devicePaired")) {
            paramMap.add("Offline");
        }
        else if(event.equals("deviceUnPaired")) {
            paramMap.add("Offline");
        }
        else if(event.equals("deviceNotPaired")) {
            paramMap.add("Online");
        }
        else if(event.equals("deviceNotUnPaired")) {
            paramMap.add("Online");
        }
        else if(event.equals("connectionTimedOut")) {
            paramMap.add("Offline");
        }
        else if(event.equals("deviceConnecting")) {
            paramMap.add("Connecting...");
        }
        else if(event.equals("deviceAdded")) {
            paramMap.add("Connecting...");
        }
        else if(event.equals("deviceClientKeyVerificationError")) {
            paramMap.add("ERROR");
        }
        else if(event.equals("NL_MemberConnected")) {
            paramMap.add("Online");
        }
        else if(event.equals("NL_MemberDisconnected")) {
            paramMap.add("Offline");
        }
        else if(event.equals("NL_MemberAdvertising")) {
            paramMap.add("Advertising");
        }
        else if(event.equals("NL_NonMemberAdvertising")) {
            paramMap.add("Advertising");
        }

        if(BuildConfig.FLAVOR == "Production")
        {
            sendEventToJs(event, paramMap);
        }
    }

	@Override
	public Activity getActivity() 
	{
		// Also used as the Activity argument to the application's connect calls.
		return this;
	}

	@Override
	public Object onMessage(String id, Object data) 
	{
		// Cordova messages are ignored and return null.
		return null;
	}

	@Override
	public ExecutorService getThreadPool() 
	{
		return threadPool;
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only storage request code 87467 with a first-entry grant re-runs uiExportLog. An empty
        // result array, as from an interrupted request, does nothing.
        if (87467 == requestCode)
        {            
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                uiExportLog();
            }
        }
    }

	/**
	 * Set the plugin to be called when a sub-activity exits.
	 * 
	 * @param plugin The plugin on which onActivityResult is to be called
	 */
	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
	    this.activityResultPlugin = plugin;
	}

	/**
     * Launch an activity for which you would like a result when it finished.
	 *
	 * @param command		The command object
	 * @param intent		The intent to start
	 * @param requestCode	The request code that is passed to callback to identify the activity
	 */
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		this.activityResultPlugin = command;
		
		// The previous keepRunning is kept, and keepRunning is cleared only when a plugin is given.
		this.activityResultKeepRunning = keepRunning;
		if (command != null) {
			this.keepRunning = false;
		}
		
		// Calls Activity's own overload, so the result comes back through onActivityResult, which
		// gives it to the stored plugin first.
		super.startActivityForResult(intent, requestCode);
	}
}

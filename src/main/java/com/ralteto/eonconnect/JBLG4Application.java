/*
 * Holds process-wide state for Bluetooth LE device connections. It keeps one DeviceConnection per
 * address (created on first lookup), a cache of BluetoothDevice objects, four network maps of
 * slots 1 to 4 to addresses, an admin name map and per-address settings. The network list, admin
 * map and settings are stored as JSON in private files through Gson. They are read back in
 * onCreate before any empty defaults are filled in, and rewritten by the methods that change them.
 * Crash reporting is started first in onCreate.
 */
package com.ralteto.eonconnect;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * Reports go out as JSON by HTTP PUT once the user confirms a dialog. The logcat arguments keep
 * the last 300 lines with timestamps, at debug level for the listed tags only, while "*:S"
 * silences every other tag.
 */
@ReportsCrashes(logcatFilterByPid = true,
		formUri = "https://crash-reports.example:6984/acra-reports/_design/acra-storage/_update/report",
		reportType = HttpSender.Type.JSON,
		httpMethod = HttpSender.Method.PUT,
		formUriBasicAuthLogin = "REPORTER_LOGIN",
		formUriBasicAuthPassword = "REPORTER_PASSWORD",
		mode = ReportingInteractionMode.DIALOG,
		resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
		resDialogText = R.string.crash_dialog_text,
		resDialogIcon = android.R.drawable.ic_dialog_info,
		resDialogTitle = R.string.crash_dialog_title,
		logcatArguments = { "-t", "300", "-v", "time", "JBLG4Application:D", "JBLG4Plugin:D", "BluetoothGatt:D", "BluetoothAdapter:D", "*:S" }
)	

public class JBLG4Application extends Application {
	// A single static value shared by every caller; getIndex and setIndex read and write it under
	// the class lock.
	public static int index = 0;
	private static boolean enabled = true;
	private boolean busy = false;
	private BluetoothManager bluetoothManager = null;
	// Stays null until onCreate has run; it is then filled from g4ADMMap or created empty.
	private ConcurrentHashMap<Integer, String> adminMap = null;
	// After onCreate, holds four maps when none were stored; position index-1 serves the 1-based
	// index of the network methods, and each map's keys are slot numbers 1 to 4.
	private CopyOnWriteArrayList<ConcurrentHashMap<Integer, String>> networkMapList = null;
	// Maps device address to setting name to value, persisted in g4DeviceSettingsMap; it starts
	// empty rather than null, so onCreate needs no default for it.
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> deviceSettings = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();
	// Cache of devices by address; putDevice keeps the first device stored for an address.
	private ConcurrentHashMap<String, BluetoothDevice> bluetoothDevices = new ConcurrentHashMap<String, BluetoothDevice>();
	private ConcurrentHashMap<String, DeviceConnection> deviceConnections = new ConcurrentHashMap<String, DeviceConnection>();
	// Grows by one entry per addEvent call and is kept only in memory.
	private ArrayList<String> eventLog = new ArrayList<String>();
	public int connectionMode = 1;
	public boolean keepAlive = false;
	public boolean scanning = false;
	private static String backpanelPage = "backpanel.html";
	private static Context appContext = null;
	private static boolean running = false;
	ConfigChangeListener componentCallbacks;

	// Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the size bits, so only large or
	// xlarge screens count; small and normal give false.
	public boolean isTablet(Context context)
	{
	    boolean xlarge=((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    boolean large=((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}
	
	public void addEvent(String eventName) {
		eventLog.add(eventName);
	}
	
	public synchronized static boolean getRunning() {
		return running;
	}
	
	public synchronized static void setRunning(boolean run) {
		running = run;
	}
	
	public synchronized static void setAppContext(Context c) {
		appContext = c;
	}
	
	public synchronized static int getIndex() {
		return index;
	}
	
	public synchronized static void setIndex(int i) {
		index = i;
	}
	
	public synchronized static boolean getEnabled() {
		return enabled;
	}
	
	public synchronized static void setEnabled(boolean enable) {
		enabled = enable;
	}

	public synchronized boolean getBusy() {
		return busy;
	}

	public synchronized void setBusy(boolean busyVal) {
		this.busy = busyVal;
	}
	
    // Returns null when the package lookup fails instead of throwing.
    public String getVersionName() {
    	try {
			return getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
    	return null;
    }
    
    // The integer versionCode is turned into text, e.g. 12 becomes "12"; null on lookup failure.
    public String getVersionCode() {
    	try {
			return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
    	return null;
    }
	
	// The key carries the current time in milliseconds so each event gets its own entry; two
	// events in the same millisecond share a key, and the later one replaces the earlier.
	public void reportEvent(String event) {
		ACRA.getErrorReporter().putCustomData("Event at "+System.currentTimeMillis(), event);
	}
	
	// Moves the connection stored under oldKey to newKey, replacing anything already at newKey; an
	// absent oldKey changes nothing. Removing and inserting during the loop is allowed because
	// ConcurrentHashMap iterators do not throw on concurrent change.
	public void renameConnection(String oldKey, String newKey) {
		for (ConcurrentHashMap.Entry<String, DeviceConnection> conn : deviceConnections.entrySet()) {
			if (conn.getKey().equals(oldKey)) {
				DeviceConnection tmpConn = deviceConnections.remove(oldKey);
				deviceConnections.put(newKey, tmpConn);
			}
		}
	}
	
	// Gives null for an unknown id, and also before adminMap exists, because the resulting
	// exception is caught.
	public String getAdminName(int i) {
		try{
			return adminMap.get(i);
		} catch (Exception ex) {
			return null;
		}
	}
	
	// Stores the name and then rewrites the whole admin file. Any failure is swallowed and nothing
	// is saved, such as a null name, which ConcurrentHashMap rejects.
	public void putAdminName(int i, String name) {
		try {
			adminMap.put(i, name);
			saveAdminMap();
		} catch (Exception e) {
		}
	}
	
	// Here i is zero-based, unlike the 1-based index of the other network methods; an out-of-range
	// i or a missing list yields null. The map returned is the live one, so changes to it are not
	// saved until saveNetworkMapList runs.
	public ConcurrentHashMap<Integer, String> getNetworkMap(int i) {
		try {
			return networkMapList.get(i);
		}
		catch (Exception ex) {
		}
		return null;
	}
	
	// Returns the live map itself, so callers share the same connections.
	public ConcurrentHashMap<String, DeviceConnection> getDeviceConnections() {
		return deviceConnections;
	}
	
	// Only the three files are removed; the maps in memory are left as they are, so the next save
	// writes them out again. deleteFile reports a missing file by returning false, so missing
	// files still give true here.
	public Boolean deleteStoredFiles() {
		try {
			deleteFile("g4NetworkMapList");
			deleteFile("g4ADMMap");
			deleteFile("g4DeviceSettingsMap");
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}
	
	// MODE_PRIVATE replaces the file's contents, so each save writes the full current map; write
	// errors are swallowed and can leave the old or a partial file.
	public void saveAdminMap() {
		Gson gson = new GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create();
		Type t = new TypeToken<ConcurrentHashMap<Integer, String>>(){}.getType();
		String json = gson.toJson(adminMap, t);
		FileOutputStream outputStream;
		try {
		  outputStream = openFileOutput("g4ADMMap", Context.MODE_PRIVATE);
		  outputStream.write(json.getBytes());
		  outputStream.close();
		} catch (Exception e) {
		}
	}
	
	// Writes the whole list as a JSON array of maps, one per network index, replacing the previous
	// file.
	public void saveNetworkMapList() {
		Gson gson = new GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create();
		Type t = new TypeToken<CopyOnWriteArrayList<ConcurrentHashMap<Integer, String>>>(){}.getType();
		String json = gson.toJson(networkMapList, t);
		FileOutputStream outputStream;
		try {
		  outputStream = openFileOutput("g4NetworkMapList", Context.MODE_PRIVATE);
		  outputStream.write(json.getBytes());
		  outputStream.close();
		} catch (Exception e) {
		}
	}
	
	// Returns null when either the address or the setting name has no entry.
	public String getDeviceSetting(String connectionAddress, String setting) {
		for (ConcurrentHashMap.Entry<String, ConcurrentHashMap<String, String>> dSettings : deviceSettings.entrySet()) {
			if (dSettings.getKey().equals(connectionAddress)) {
				for (ConcurrentHashMap.Entry<String, String> dSetting : dSettings.getValue().entrySet()) {
					if (dSetting.getKey().equals(setting))
						return dSetting.getValue();
				}
			}
		}
		return null;
	}
	
	// Creates the inner map on the first setting for an address, stores the value, then rewrites
	// the whole settings file.
	public void setDeviceSetting(String connectionAddress, String setting, String value) {
		if (!deviceSettings.containsKey(connectionAddress)) {
			deviceSettings.put(connectionAddress, new ConcurrentHashMap<String, String>());
		}
		for (ConcurrentHashMap.Entry<String, ConcurrentHashMap<String, String>> dSettings : deviceSettings.entrySet()) {
			if (dSettings.getKey().equals(connectionAddress)) {
				dSettings.getValue().put(setting, value);
				break;
			}
		}
		saveDeviceSettings();
	}
	
	public void saveDeviceSettings() {
		Gson gson = new GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create();
		Type t = new TypeToken<ConcurrentHashMap<String, ConcurrentHashMap<String, String>>>(){}.getType();
		String json = gson.toJson(deviceSettings, t);
		FileOutputStream outputStream;
		try {
		  outputStream = openFileOutput("g4DeviceSettingsMap", Context.MODE_PRIVATE);
		  outputStream.write(json.getBytes());
		  outputStream.close();
		} catch (Exception e) {
		}
	}
	
	// Lines are joined without separators, which keeps the JSON intact because pretty-printed line
	// breaks sit only between tokens. A missing file or read error returns and keeps the current
	// map; a successful parse replaces the whole map.
	public void loadDeviceSettings() {
		  String line;
		  FileInputStream inputStream; 
		  try {
			inputStream = openFileInput("g4DeviceSettingsMap");
		  } catch (FileNotFoundException e1) {
			return; 
		  }
		  InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		  BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		  StringBuilder text = new StringBuilder();
	        try {
	    	    while ((line = bufferedReader.readLine()) != null) {
					text.append(line);
				}
	    	    inputStreamReader.close();
			} catch (IOException e) {
				return;
			}
	        // An empty file, or one that does not parse, leaves the current map in place.
	        if (text.length() > 0) {
				String json = text.toString();
				Gson gson = new Gson();
				Type t = new TypeToken<ConcurrentHashMap<String, ConcurrentHashMap<String, String>>>(){}.getType();
				try {
					deviceSettings = gson.fromJson(json, t);
				} catch (JsonParseException e) {
					// A file cut short by an interrupted save leaves the current map in place.
				}
			}
	}

	// Same steps as loadDeviceSettings for g4ADMMap, but any failure while opening the file also
	// returns and leaves adminMap unchanged.
	public void loadAdminMap() {
		  String line;
		  FileInputStream inputStream; 
		  try {
			inputStream = openFileInput("g4ADMMap");
		  } catch (FileNotFoundException e1) {
			return; 
		  } catch (Exception ex) {
			  return;
		  }
		  InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		  BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		  StringBuilder text = new StringBuilder();
	        try {
	    	    while ((line = bufferedReader.readLine()) != null) {
					text.append(line);
				}
	    	    inputStreamReader.close();
			} catch (IOException e) {
				return;
			}
	        if (text.length() > 0) {
				String json = text.toString();
				Gson gson = new Gson();
				Type t = new TypeToken<ConcurrentHashMap<Integer, String>>(){}.getType();
				try {
					adminMap = gson.fromJson(json, t);
				} catch (JsonParseException e) {
					// A file cut short by an interrupted save leaves the current map in place.
				}
			}
	}
	
	// Same steps for g4NetworkMapList; a successful parse replaces the whole list, so its length
	// is whatever the file held.
	public void loadNetworkMapList() {
		  String line;
		  FileInputStream inputStream; 
		  try {
			inputStream = openFileInput("g4NetworkMapList");
		  } catch (FileNotFoundException e1) {
			return; 
		  }
		  InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		  BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		  StringBuilder text = new StringBuilder();
	        try {
	    	    while ((line = bufferedReader.readLine()) != null) {
					text.append(line);
				}
	    	    inputStreamReader.close();
			} catch (IOException e) {
				return;
			}
	        if (text.length() > 0) {
				String json = text.toString();
				Gson gson = new Gson();
				Type t = new TypeToken<CopyOnWriteArrayList<ConcurrentHashMap<Integer, String>>>(){}.getType();
				try {
					networkMapList = gson.fromJson(json, t);
				} catch (JsonParseException e) {
					// A file cut short by an interrupted save leaves the current map in place.
				}
			}
	}
	
	// An index outside 1 to 4 is ignored. Every slot holding the address is cleared, with a save
	// after each one; e.g. an address in slots 2 and 4 leads to two removals and two saves.
	public synchronized void removeNetworkAddress(String address, int index) {
		if ((index < 1) || (index > 4))
			return;
		ConcurrentHashMap<Integer, String> networkMap = networkMapList.get(index-1);

		if ((networkMap.containsValue(address)) && (networkMap.size() <= 4)){
			for (Map.Entry<Integer, String> entry : networkMap.entrySet()) {
				if (entry.getValue().equals(address)) {
					networkMap.remove(entry.getKey());
					saveNetworkMapList();
				}
			}
		}
	}
	
	// mapIndex must be 1 to 4, since the list lookup throws otherwise; returns null when the slot
	// number is empty.
	public synchronized String getNetworkAddress(int number, int mapIndex) {
		ConcurrentHashMap<Integer, String> networkMap = networkMapList.get(mapIndex-1);
		for (Map.Entry<Integer, String> entry : networkMap.entrySet()) {
			if (entry.getKey().equals(number))
				return entry.getValue();
		}
		return null;
	}
	
	// Returns the lowest slot from 1 to 4 holding the address, or 0 when it is absent or the index
	// is outside 1 to 4.
	public int findNetworkSlot(String address, int index) {
		if ((index < 1) || (index > 4))
			return 0;
		ConcurrentHashMap<Integer, String> networkMap = networkMapList.get(index-1);
		if (networkMap.containsValue(address)) {
			for (int i=1; i<5; i++) {
				if (address.equals(networkMap.get(i))) {
					return i;
				}
			}
		}
		return 0;
	}
	
	// Returns -1 for an index outside 1 to 4. It returns 0 when the address is not in upper-case
	// colon-separated form, is already present, or all four slots are full. Otherwise it returns
	// the lowest free slot; e.g. with slots 1 and 3 taken it returns 2 and saves.
	public synchronized int addNetworkAddress(String address, int index) {
		int retVal = 0;
		if ((index < 1) || (index > 4))
			return -1;
		// Make sure we have a valid Bluetooth Address format
		if (BluetoothAdapter.checkBluetoothAddress(address))
		{
			ConcurrentHashMap<Integer, String> networkMap = networkMapList.get(index-1);
			if ((!networkMap.containsValue(address)) && (networkMap.size() < 4)){
				for (int i=1; i<5; i++) {
					if (!networkMap.containsKey(i)) {
						retVal = i;
						break;
					}
				}
			}
			if (retVal != 0) {
				networkMap.put(retVal, address);
				saveNetworkMapList();
			}
		}
		return retVal;
	}

	public static synchronized String getBackpanelPage() {
		return backpanelPage;
	}

	public static synchronized void setBackpanelPage(String page) {
		backpanelPage = page;
	}

	public synchronized int getConnectionMode() {
		return connectionMode;
	}

	public synchronized boolean isKeepAlive() {
		return keepAlive;
	}

	public synchronized void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public synchronized boolean isScanning() {
		return scanning;
	}

	public synchronized void setScanning(boolean scanning) {
		this.scanning = scanning;
	}

	// getConnection creates the connection if absent, so the receivers always exist to register.
	// The pairing receiver listens for both request and cancel, and the bond receiver for
	// bond-state changes. Calls should be matched by unregisterPairingReceivers on the same
	// Context.
	public void registerPairingReceivers(Context cont, String address) {
		IntentFilter pairingFilter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
		IntentFilter pairingCancelFilter = new IntentFilter("android.bluetooth.device.action.PAIRING_CANCEL");
		IntentFilter bondFilter = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
		cont.registerReceiver(getConnection(address).pairingReceiver, pairingFilter);
		cont.registerReceiver(getConnection(address).pairingReceiver, pairingCancelFilter);	
		cont.registerReceiver(getConnection(address).bondReceiver, bondFilter);
	}
	
	// unregisterReceiver throws for a receiver that is not registered; that and any other error is
	// swallowed, so calling this twice has no further effect.
	public void unregisterPairingReceivers(Context cont, String address) {
		try {
			if (getConnection(address).pairingReceiver != null)
				cont.unregisterReceiver(getConnection(address).pairingReceiver);
			if (getConnection(address).bondReceiver != null)
				cont.unregisterReceiver(getConnection(address).bondReceiver);
		}
		catch (Exception e) {
			
		}
	}	
	
	// Never returns null: an unknown address gets a new connection with a default context and that
	// address. Being synchronized keeps the check and insert from interleaving with other
	// synchronized callers.
	public synchronized DeviceConnection getConnection(String connectionAddress) {
		if (!deviceConnections.containsKey(connectionAddress)){
			DeviceConnection connection = new DeviceConnection(this, new DefaultConnectionContext());
			connection.setDeviceAddress(connectionAddress);
			deviceConnections.put(connectionAddress, connection);
		}
		return deviceConnections.get(connectionAddress);
	}
	
	// The first connection stored for an address is kept; later calls for the same address are
	// ignored.
	public synchronized void putConnection(String macAddress, DeviceConnection connection) {
		if (!deviceConnections.containsKey(macAddress)){
			deviceConnections.put(macAddress, connection);
		}
	}
	
	// A null address, or a failed initialize, gives null. Initialization runs only when the
	// connection lacks a GATT object or callback. The context must implement BleGattListener, or
	// the cast throws. The device comes from the cache and is null unless putDevice stored it
	// earlier.
	public synchronized DeviceConnection connect(String address, Context context) {
		if (address != null) {
			
			DeviceConnection connection = getConnection(address);
			if (connection == null) {
				connection = new DeviceConnection(this, (BleGattListener)context);
			}
			if ((connection.getGatt() == null) || (connection.getGattCallback() == null)){
				if (!connection.initialize(getApplicationContext())) 
					return null;
				if ((connection.getDeviceAddress() == null) || (connection.getDeviceAddress().length() == 0)) {
					connection.setDeviceAddress(address);
				}
			}
			// Try to connect to the device
			connection.setDevice(getDevice(address));
			connection.setGattListener((BleGattListener)context);
			connection.setup(context, address);
			return connection;
		}
		return null;
	}
	
	public synchronized BluetoothDevice getDevice(String address) {
		return bluetoothDevices.get(address);
	}
	
	public synchronized void putDevice(String address, BluetoothDevice device) {
		if (!bluetoothDevices.containsKey(address)){
			bluetoothDevices.put(address, device);
		}
	}
	
	// Builds a new map on each call, keyed by each connected connection's own address, so later
	// connection changes do not alter it.
	public synchronized ConcurrentHashMap<String, BluetoothDevice> getConnectedDevices() {
		ConcurrentHashMap<String, BluetoothDevice> connectedDevices = new ConcurrentHashMap<String, BluetoothDevice>();
		for (ConcurrentHashMap.Entry<String, DeviceConnection> conn : deviceConnections.entrySet()) {
			if (conn.getValue().isConnected()) {
				connectedDevices.put(conn.getValue().getDeviceAddress(), conn.getValue().getDevice());			
			}
		}
		return connectedDevices;
	}
	
	// True when at least one connection reports busy; the loop checks every connection rather than
	// stopping early.
	public synchronized boolean isAnyBusy() {
		boolean anyBusy = false;
		for (ConcurrentHashMap.Entry<String, DeviceConnection> conn : deviceConnections.entrySet()) {
			if (conn.getValue().isBusy()) {
				anyBusy = true;		
			}
		}
		return anyBusy;
	}

	// True when at least one stored connection reports being connected.
	public synchronized boolean hasConnectedDevice() {
		boolean connected = false;
		for (ConcurrentHashMap.Entry<String, DeviceConnection> conn : deviceConnections.entrySet()) {
			if (conn.getValue().isConnected()) {
				connected = true;		
			}
		}
		return connected;
	}
	
	@Override
	public void onCreate() {
		// ACRA is initialized before the maps load so failures during loading can be reported.
		super.onCreate();

	    // The following line triggers the initialization of ACRA
	    ACRA.init(this);
	    
		// Component callback registration exists from API level 14, so older systems skip the
		// listener.
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			componentCallbacks = new ConfigChangeListener();
			registerComponentCallbacks(componentCallbacks);			
		}
		
		// Load persisted maps
		loadNetworkMapList();
		loadDeviceSettings();
		loadAdminMap();
		
		// A null list here means no file, an empty file or one that did not parse, so four empty
		// maps give the network methods their expected indexes 1 to 4.
		if (networkMapList == null) {
			networkMapList = new CopyOnWriteArrayList<ConcurrentHashMap<Integer, String>>();
			for (int i = 0; i<4; i++) {
				ConcurrentHashMap<Integer, String> newMap = new ConcurrentHashMap<Integer, String>();
				networkMapList.add(newMap);
			}
		}
		
		// Ensures putAdminName has a map to write into when no admin file was loaded.
		if (adminMap == null) {
			adminMap = new ConcurrentHashMap<Integer, String>();
		}
	}
}

/*
 * Bridges JavaScript calls from the Cordova web layer to the app's native screens and shared
 * application state, dispatching on the action string in execute. Most actions first send a
 * NO_RESULT that keeps the callback open, then hand work to Cordova's thread pool or the UI thread
 * as a task, then close the callback with OK at once, so JavaScript learns only that the request
 * was accepted, not how the work turned out. Whether a task runs usually depends on which activity
 * currently hosts the plugin, yet OK is answered either way. Tasks receive the plugin itself, and
 * reportEvent pushes JSON to the callback stored by bindListener; until that binding exists,
 * reportEvent drops its data.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class JBLG4Plugin extends CordovaPlugin {

    /**
     * Unlike the G4_ actions, this one keeps its callback open for the plugin's lifetime instead
     * of answering once; see registerListener.
     */
    public static final String ACTION_BIND_LISTENER = "bindListener";

    //---- available actions ----//
    public static final String G4_START_SCANNING="startScanning";
    /**
     * Action names JavaScript may pass to execute; each is matched with equals, so case and
     * spelling must match exactly.
     */
    public static final String G4_STOP_SCANNING="stopScanning";
    public static final String G4_SCANNING_ACTIVITY="scanningActivity";
    public static final String G4_PERIPHERAL_ACTIVITY="peripheralActivity";


    public static final String G4_PERSIST_DEVICE_DATA="persistDeviceData";
    public static final String G4_SET_DEVICE_SETTING="setDeviceSetting";
    public static final String G4_NETWORK_ADD="networkAdd";
    public static final String G4_NETWORK_RELEASE="networkRelease";
    public static final String G4_DEVICE_DISCONNECT ="deviceDisconnect";
    public static final String G4_DEVICE_DELETE_FROM_NETWORK="deviceDeleteFromNetwork";
    public static final String G4_GET_APP_VERSION_NUMBER="getAppVersionNumber";
    public static final String G4_GET_APP_VERSION_STRING="getAppVersionString";
    public static final String G4_GET_BLINK_STATE ="getBlinkState";
    public static final String G4_SET_BLINK_STATE ="setBlinkState";
    public static final String G4_SET_SELECTED_SLOT ="setSelectedSlot";
    public static final String G4_GET_SELECTED_SLOT ="getSelectedSlot";
    public static final String G4_RETRIEVE_DEVICES="retrieveDevices";
    public static final String G4_RETRIEVE_ADM_PRESETS="retrieveADMPresets";
    public static final String G4_SHOW_AVAILABLE_DEVICES="showAvailableDevices";
    public static final String G4_GET_DEMO_MODE="getDemoMode";
    public static final String G4_SET_DEMO_MODE="setDemoMode";
    public static final String G4_FACTORY_RESET="factoryReset";
    public static final String G4_SET_ADM_PRESET="setADMPreset";
    /**
     * The Java name says restore while the string JavaScript sends is getADMPreset; dispatch
     * compares only the string.
     */
    public static final String G4_RESTORE_ADM_PRESET="getADMPreset";
    public static final String G4_CONNECT_NETWORK_MEMBERS="connectNetworkMembers";
    public static final String G4_BACK_BUTTON_PRESSED="backButtonPressed";
    public static final String G4_HIDE_SCAN_LIST="hideScanList";
    public static final String G4_SEND_ACRA_REPORT="sendACRAreport";
    public static final String G4_RETRIEVE_NETWORK_LIST_DEVICES="retrieveNetworkListDevices";
    public static final String G4_OPEN_PRODUCT_URL="openProductURL";
    public static final String G4_FIRMWARE_UPDATE="firmwareUpdateActivity";
    public static final String G4_GET_SPEAKER_DATA="getSpeakerData";
    public static final String G4_SAVE_DEBUG_LOG="saveDebugLog";
    public static final String G4_SET_FEATURE="setFeature";

    //---- listener callback ----//
    private CallbackContext listenerCallback;


    /**
     * Executes the request.
     *
     * @param action   The action to execute.
     * @param args     JSONArray of arguments for the plugin.
     * @param callback The callback context used when calling back into JavaScript.
     * @return True if the action was handled, false otherwise.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) {

        // get activity
        final Activity activity=cordova.getActivity();

        // log action
        Log.d("JBLG4Plugin", "Native call for action: " + action + ", with arguments: " + args);

        // initialize result
        boolean result=false;

        // try to handle event
        try {

            // process bind listener
            if(ACTION_BIND_LISTENER.equals(action)) {
                // Returns directly, bypassing the NO_RESULT/OK pattern used below, because this
                // callback must stay open to carry later events.
                result=registerListener(args,callback);
                return result;
            }

            // SET ADM PRESET: position number, preset name
            if(G4_SET_ADM_PRESET.equals(action)) {
                // args[0] must be a JSON object; a missing object or key throws JSONException,
                // which the catch turns into callback.error.
                JSONObject object=args.getJSONObject(0);
                String presetName = object.getString("presetName"); //name of ADM preset to be set
                String positionString  = object.getString("presetIndex");  //position number
                // presetIndex arrives as a string: "2" gives 2, while "two" throws
                // NumberFormatException into the catch before anything is stored.
                int position = Integer.parseInt(positionString);

                // The application context is cast to JBLG4Application; the same cast is repeated
                // wherever shared state is needed.
                JBLG4Application instance=(JBLG4Application)activity.getApplicationContext();
                // Stored in the application regardless of the current activity, so the name is
                // kept even when the task below is skipped.
                instance.putAdminName(position,presetName);

                if(activity instanceof PeripheralActivity) {
                    // The task gets both the raw index string and its parsed int; it only runs
                    // while a PeripheralActivity hosts the WebView, yet OK is still sent
                    // otherwise.
                    cordova.getThreadPool().execute(new AdmPresetSetTask(this,positionString,activity,position));
                }

                PluginResult pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                // keepCallback false marks this as the final result, closing the JavaScript
                // callback.
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // RESTORE ADM PRESET: position number
            if(G4_RESTORE_ADM_PRESET.equals(action)) {
                JSONObject object=args.getJSONObject(0);
                String position  = object.getString("presetIndex");  //position number

                if(activity instanceof PeripheralActivity) {
                    // The index is passed on as a string here, whereas setADMPreset also parses
                    // it.
                    cordova.getThreadPool().execute(new AdmPresetGetTask(this,position));
                }

                PluginResult pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // STOP SCANNING
            if(G4_STOP_SCANNING.equals(action)) {

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                // NO_RESULT with keepCallback true shows nothing to JavaScript but leaves the
                // callback open until the OK below closes it; the same pair opens most branches.
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                if(activity instanceof ScanningActivity) {
                    ScanningActivity scanning=(ScanningActivity)activity;
                    // The only native call for stopScanning is scheduleUiRefresh, made only on
                    // ScanningActivity; elsewhere the action does nothing yet still answers OK.
                    scanning.scheduleUiRefresh();
                }

                // send success result
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // START SCANNING
            if(G4_START_SCANNING.equals(action)) {

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // start scanning
                if(activity instanceof ScanningActivity) {
                    ScanningActivity scanning=(ScanningActivity)activity;
                    // Calls straight into the activity on the calling thread rather than through
                    // the thread pool.
                    scanning.rescanAfterBluetoothOn();
                }

                // send success result
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // GET BUILD NUMBER
            if(G4_GET_APP_VERSION_NUMBER.equals(action)) {
                JBLG4Application instance=(JBLG4Application)activity.getApplicationContext();
                // The version code comes back from the application already as a String and is sent
                // unchanged as the OK payload.
                String value=instance.getVersionCode();
                PluginResult pluginResult=new PluginResult(PluginResult.Status.OK,value);
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // GET APP VERSION
            if(G4_GET_APP_VERSION_STRING.equals(action)) {
                // Same shape as the build number branch, but returns the version name.
                JBLG4Application instance=(JBLG4Application)activity.getApplicationContext();
                String value=instance.getVersionName();
                PluginResult pluginResult=new PluginResult(PluginResult.Status.OK,value);
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // open product URL
            if(G4_OPEN_PRODUCT_URL.equals(action)) {

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // open url
                if(activity instanceof ScanningActivity) {
                    // Runs in Cordova's pool off the calling thread, with the activity passed for
                    // the task to act on.
                    cordova.getThreadPool().execute(new ProductUrlOpenTask(this,activity));
                }

                // send success result
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // send ACRA report
            if(G4_SEND_ACRA_REPORT.equals(action)) {

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // send report
                if(activity instanceof ScanningActivity) {
                    // This task receives only the plugin, not the activity, though it is still
                    // gated on ScanningActivity.
                    cordova.getThreadPool().execute(new AcraReportSendTask(this));
                }

                // send success result
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // CONNECT NETWORK MEMBERS
            if(G4_CONNECT_NETWORK_MEMBERS.equals(action)) {

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // connect members
                if(activity instanceof ScanningActivity) {
                    cordova.getThreadPool().execute(new NetworkMembersConnectTask(this,activity));
                }

                // send success result
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // SET DEVICE SETTING: device address, key, value
            if(G4_SET_DEVICE_SETTING.equals(action)) {
                JSONObject object=args.getJSONObject(0);
                String address=object.getString("deviceAddress");
                String key=object.getString("key");
                // All three values are read as strings; a missing key fails before any result is
                // sent.
                String value=object.getString("value");

                PluginResult pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                // OK goes out before the setting is applied, so if setDeviceSetting throws, the
                // catch's error arrives after the callback has already finished and JavaScript
                // still sees success.
                if(callback!=null) callback.sendPluginResult(pluginResult);

                JBLG4Application instance=(JBLG4Application)activity.getApplicationContext();
                instance.setDeviceSetting(address,key,value);

                result=true;

                return result;
            }

            // BACK BUTTON PRESSED
            if(G4_BACK_BUTTON_PRESSED.equals(action)) {

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // handle back button
                if(activity instanceof ScanningActivity) {
                    // Queued only on ScanningActivity; on other screens the back press is
                    // acknowledged with OK and nothing else happens.
                    cordova.getThreadPool().execute(new BackButtonTask(this,activity));
                }

                // send success result
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // set selected slot value (0-4)
            if(G4_SET_SELECTED_SLOT.equals(action)) {
                JSONObject object=args.getJSONObject(0);
                String slot  = object.getString("selectedSlot");  //position number
                int index=Integer.parseInt(slot);
                // Only 0 through 4 are accepted; "7" or "-1" leaves the stored index unchanged yet
                // still answers OK, and a non-numeric slot throws into the catch.
                if((index>=0) && (index<=4)) {
                    // A static setter on JBLG4Application, not the instance obtained from the
                    // context in other branches.
                    JBLG4Application.setIndex(index);
                }

                PluginResult pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // get selected slot value
            if(G4_GET_SELECTED_SLOT.equals(action)) {
                int index=JBLG4Application.getIndex();
                // Converted to text, so index 3 is returned as "3".
                String value=Integer.toString(index);
                PluginResult pluginResult=new PluginResult(PluginResult.Status.OK,value);
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // SET DEMO MODE
            if(G4_SET_DEMO_MODE.equals(action)) {
                JSONObject object=args.getJSONObject(0);
                String value=object.getString("demoMode");
                // Only the exact string "1" enables it; "true", "yes" or "0" all yield false.
                Boolean isDemo=value.equals("1");

                JBLG4Application instance=(JBLG4Application)activity.getApplicationContext();
                // The demo flag is stored through setBusy and read back by getDemoMode through
                // getBusy.
                instance.setBusy(isDemo);

                PluginResult pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // GET DEMO MODE
            if(G4_GET_DEMO_MODE.equals(action)) {
                JBLG4Application instance=(JBLG4Application)activity.getApplicationContext();
                Boolean mode=instance.getBusy();
                // Encodes the flag back into the same "1"/"0" strings setDemoMode accepts.
                String value=mode?"1":"0";

                PluginResult pluginResult=new PluginResult(PluginResult.Status.OK,value);
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // FACTORY RESET
            if(G4_FACTORY_RESET.equals(action)) {

                PluginResult pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                // As with setDeviceSetting, success is sent before deleteStoredFiles runs, so a
                // failure there cannot reach JavaScript as an error.
                if(callback!=null) callback.sendPluginResult(pluginResult);

                JBLG4Application instance=(JBLG4Application)activity.getApplicationContext();
                instance.deleteStoredFiles();

                result=true;

                return result;
            }

            // SAVE DEBUG LOG
            if(G4_SAVE_DEBUG_LOG.equals(action)) {

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // save log
                if(activity instanceof ScanningActivity) {
                    cordova.getThreadPool().execute(new DebugLogSaveTask(this,activity));
                }

                // send result
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // SHOW SCANNING SECTION
            if(G4_SCANNING_ACTIVITY.equals(action)) {

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // prepare activity result
                Intent data=new Intent();
                // The result extra is 0 and the code RESULT_OK, for the starting activity to read
                // as its activity result.
                data.putExtra("result",0);

                // Only PeripheralActivity or FirmwareUpdateActivity is finished; any other
                // activity, including ScanningActivity, is left as it is.
                if(activity instanceof PeripheralActivity) {
                    PeripheralActivity peripheral=(PeripheralActivity)activity;
                    peripheral.setResult(android.app.Activity.RESULT_OK,data);
                    peripheral.finish();
                }else if(activity instanceof FirmwareUpdateActivity){
                    FirmwareUpdateActivity firmware=(FirmwareUpdateActivity)activity;
                    firmware.setResult(android.app.Activity.RESULT_OK,data);
                    firmware.finish();
                }

                // send result
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // SHOW PERIPHERAL SETTINGS SECTION
            if(G4_PERIPHERAL_ACTIVITY.equals(action)) {

                // Parsed before any result is sent, so a missing argument ends the call with only
                // an error result.
                JSONObject object=args.getJSONObject(0);

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // open peripheral section
                if(activity instanceof ScanningActivity) {
                    // The whole argument object is passed on untouched; this plugin reads none of
                    // its keys.
                    cordova.getThreadPool().execute(new PeripheralOpenTask(this,activity,object));
                }

                // send success result
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // persist device settings
            if(G4_PERSIST_DEVICE_DATA.equals(action)) {

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                if(activity instanceof PeripheralActivity) {
                    // Gated on PeripheralActivity, unlike the scanning-side tasks, and the task
                    // receives only the plugin.
                    cordova.getThreadPool().execute(new DeviceDataPersistTask(this));
                }

                // send result
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }


            // SET FEATURE: feature name string, value string
            if(G4_SET_FEATURE.equals(action)) {

                JSONObject object=args.getJSONObject(0);

                String feature = object.getString("feature"); //feature name
                // Both feature and value are passed unparsed to FeatureSetTask together with the
                // activity.
                String value  = object.getString("value");  //value

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // set feature
                if(activity instanceof PeripheralActivity) {
                    cordova.getThreadPool().execute(new FeatureSetTask(this,feature,activity,value));
                }

                // send result
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // with: deviceAddress
            if(G4_DEVICE_DELETE_FROM_NETWORK.equals(action)) {
                JSONObject object=args.getJSONObject(0);

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // delete from network
                if(activity instanceof ScanningActivity) {
                    ScanningActivity scanning=(ScanningActivity)activity;
                    // Called directly, not through the pool; the address is read after NO_RESULT
                    // has gone out, so a missing key throws and the catch's error closes the
                    // callback instead of OK.
                    scanning.startNetworkTask(object.getString("deviceAddress"));
                }

                // send success result
                result=true;
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);

                return result;

            }

            // with: deviceAddress
            if(G4_DEVICE_DISCONNECT.equals(action)) {
                JSONObject object=args.getJSONObject(0);

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // disconnect device
                if(activity instanceof ScanningActivity) {
                    ScanningActivity scanning=(ScanningActivity)activity;
                    // Disconnect uses startBackgroundTask on the activity while
                    // delete-from-network uses startNetworkTask; both take only the address.
                    scanning.startBackgroundTask(object.getString("deviceAddress"));
                }

                // send success result
                result=true;
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);

                return result;

            }

            // ADD DEVICE TO THE NETWORK
            if(G4_NETWORK_ADD.equals(action)) {

                JSONObject object=args.getJSONObject(0);

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // Unlike its neighbours, this task is queued whatever the current activity is.
                cordova.getThreadPool().execute(new NetworkAddTask(this,activity,object));

                // send success result
                result=true;
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);

                return result;
            }

            // go to firmware update activity
            if(G4_FIRMWARE_UPDATE.equals(action)) {

                // send success result
                result=true;
                PluginResult pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                // OK is sent before the task is queued, the reverse of most branches, and no
                // NO_RESULT precedes it.
                if(callback!=null) callback.sendPluginResult(pluginResult);

                // start task
                if(activity instanceof PeripheralActivity) {
                    cordova.getThreadPool().execute(new FirmwareUpdateTask(this));
                }

                return result;
            }

            // REMOVE FROM NETWORK
            if(G4_NETWORK_RELEASE.equals(action)) {
                JSONObject object=args.getJSONObject(0);

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                if(activity instanceof ScanningActivity) {
                    // The whole argument object goes to the task, as in networkAdd, but here only
                    // while ScanningActivity is current.
                    cordova.getThreadPool().execute(new NetworkReleaseTask(this,activity,object));
                }

                // send success result
                result=true;
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);

                return result;
            }

            // hide scan list
            if(G4_HIDE_SCAN_LIST.equals(action)) {

                // send success result
                result=true;
                PluginResult pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);

                // hide list on the ui thread
                if(activity instanceof ScanningActivity) {
                    // Posted to the UI thread instead of the thread pool; OK has already been
                    // sent, so JavaScript does not wait for the list to hide.
                    activity.runOnUiThread(new ScanListHideTask(this,activity));
                }

                return result;
            }

            // retrieve network list devices
            if(G4_RETRIEVE_NETWORK_LIST_DEVICES.equals(action)) {

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                if(activity instanceof ScanningActivity) {
                    // Like retrieveDevices below, the task gets the activity and this plugin, and
                    // nothing from args.
                    cordova.getThreadPool().execute(new NetworkListRetrieveTask(this,activity));
                }

                // send success result
                result=true;
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);

                return result;
            }


            // RETRIEVE DEVICES
            if(G4_RETRIEVE_DEVICES.equals(action)) {

                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // retrieve devices
                if(activity instanceof ScanningActivity) {
                    cordova.getThreadPool().execute(new DevicesRetrieveTask(this,activity));
                }

                // send success result
                result=true;
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);

                return result;
            }


            // RETRIEVE LIST OF AVAILABLE ADM PRESETS
            if(G4_RETRIEVE_ADM_PRESETS.equals(action)) {

                // The object is needed only for the deviceAddress check below; the address itself
                // is not handed to the task, which is queued on any activity.
                JSONObject object=args.getJSONObject(0);

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);
                // the address is required, a missing one fails the call
                object.getString("deviceAddress");

                // retrieve presets
                cordova.getThreadPool().execute(new AdmPresetsRetrieveTask(this,activity));

                // send success result
                result=true;
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);

                return result;
            }

            //show available devices popup
            if(G4_SHOW_AVAILABLE_DEVICES.equals(action)) {

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // start task
                if(activity instanceof ScanningActivity) {
                    // Also run on the UI thread, but unlike hideScanList the NO_RESULT/OK pair
                    // brackets it.
                    activity.runOnUiThread(new AvailableDevicesShowTask(this,activity));
                }

                // send success result
                result=true;
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);

                return result;
            }

            // GET SPEAKER ITEM DATA
            if(G4_GET_SPEAKER_DATA.equals(action)) {

                JSONObject object=args.getJSONObject(0);
                String page=object.getString("htmlPage");

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // The page name is stored statically before the activity check, so it is kept even
                // when neither speaker-data task runs.
                JBLG4Application.setBackpanelPage(page);

                if(activity instanceof PeripheralActivity) {
                    // Peripheral and firmware screens each have their own task; ScanningActivity
                    // gets none.
                    cordova.getThreadPool().execute(new PeripheralSpeakerDataTask(this,activity));
                }else if(activity instanceof FirmwareUpdateActivity){
                    cordova.getThreadPool().execute(new FirmwareSpeakerDataTask(this,activity));
                }


                // send success result
                result=true;
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);

                return result;
            }


            // SET SPEAKER's BLINK state
            if(G4_SET_BLINK_STATE.equals(action)) {


                JSONObject object=args.getJSONObject(0);
                String address=object.getString("deviceAddress");
                // The value is forwarded as given, with no check that it is "1" or "0".
                String value=object.getString("value");

                // prepare no results
                PluginResult pluginResult=new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);

                // set flag on scanning activity
                if(activity instanceof ScanningActivity) {
                    ((ScanningActivity)(cordova.getActivity())).setSpeakerFlag(address,value);
                }

                // send success result
                result=true;
                pluginResult=new PluginResult(PluginResult.Status.OK,"OK");
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);

                return result;
            }

            // GET SPEAKER's BLINK state: "1" or "0", the values that setBlinkState takes
            if(G4_GET_BLINK_STATE.equals(action)) {
                JSONObject object=args.getJSONObject(0);
                String address=object.getString("deviceAddress");
                // An address without a connection throws NullPointerException into the catch below.
                DeviceConnection connection=((JBLG4Application)activity.getApplicationContext()).getDeviceConnections().get(address);
                // Only element 1 of the blink states is read: {0, 5} gives "1", {5, 0} gives "0";
                // an array shorter than two entries throws into the catch as well.
                String value=connection.speakerData.getBlinkingStates()[1]!=0?"1":"0";
                PluginResult pluginResult=new PluginResult(PluginResult.Status.OK,value);
                pluginResult.setKeepCallback(false);
                if(callback!=null) callback.sendPluginResult(pluginResult);
                result=true;

                return result;
            }

            // Reached only when no branch matched; after the error and the event report, control
            // falls through to return false, which tells Cordova the action was not handled.
            callback.error("Invalid action " + action);
            ((JBLG4Application)activity.getApplicationContext()).reportEvent("Invalid action: "+action);

        }catch(Exception exc) {
            // Any JSON, parsing or runtime failure in a branch lands here: it is logged with the
            // raw arguments, reported to the application, and its message becomes the error result
            // before false is returned.
            Log.d("JBLG4Plugin","Exception: "+exc.getMessage()+", for action: " + action + ", with arguments: " + args);
            ((JBLG4Application)activity.getApplicationContext()).reportEvent("Exception on cordova execute: "+action);
            callback.error(exc.getMessage());
        }

        // no success
        result=false;

        return result;
    }

    /**
     * The args array is ignored. Each call replaces the stored callback, so reportEvent data goes
     * only to the most recent binder.
     */
    private boolean registerListener(JSONArray array, CallbackContext callback) {
        Log.d("JBLG4Plugin","bindListener");
        listenerCallback=callback;
        PluginResult result=new PluginResult(PluginResult.Status.OK);
        // keepCallback true lets this same callback receive every later reportEvent result instead
        // of closing after this first OK.
        result.setKeepCallback(true);
        callback.sendPluginResult(result);
        return true;
    }

    /**
     * Public path for pushing JSON to JavaScript; each result keeps the listener open so further
     * events can follow.
     */
    public void reportEvent(JSONObject data) {
        Log.d("JBLG4Plugin","reportEvent");
        PluginResult result=new PluginResult(PluginResult.Status.OK,data);
        result.setKeepCallback(true);
        // Before bindListener has run, the data is dropped with only the log line left.
        if(listenerCallback!=null) {
            listenerCallback.sendPluginResult(result);
        }
    }

}

/*
 * Drives the screen for one connected BLE speaker. On each resume it reads the device name,
 * address, RSSI and firmware revision from the launching intent. It then asks the application
 * object to connect, passing this activity as the BleGattListener, and gets back a
 * DeviceConnection that the other methods share. Listener callbacks hand their work to small task
 * objects run through runOnUiThread. In the Production flavor the screen is a Cordova web view
 * that receives device state as JSON events through reportEvent; other flavors use native views
 * and a ServiceListAdapter. An out-of-date firmware starts the update activity with request code
 * 2, and onActivityResult decides from its result whether this screen finishes.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PeripheralActivity class connects device and create views with details about device.
 * <p/>
 */
public class PeripheralActivity extends Activity implements BleGattListener, CordovaInterface {

    /**
     * View visually indicating if device (peripheral) is connected.
     */
    TextView statusView;
    /**
     * Title text inside the list header; bindViews looks it up in listHeaderView, so it is only
     * set outside the Production flavor.
     */
    TextView serviceListTitleView;
    /**
     * View visually indicating that there is additional device information available.
     */
    TextView expandInfoView;
    /**
     * View containing list of features.
     */
    ListView servicesList;
    /**
     * {@link ServiceListAdapter} instance providing content for {@link #servicesList}.
     */
    public ServiceListAdapter serviceAdapter = null;
    /**
     * {@link DeviceConnection} class object with detected list of features and characteristic.
     */
    public DeviceConnection bleWrapper = null;
    /**
     * AlertDialog class for setting password.
     */
    public AlertDialog passwordDialog = null;
    /**
     * Cordova web view used by the Production flavor. onResume rebuilds it, onPause only detaches
     * it from its parent, and onDestroy tears it down and sets it to null; reportEvent sends
     * nothing while it is null.
     */
    CordovaNoScrollWebView webView;
    /**
     * Built in onResume from the RSSI extra plus " dB", so an extra of -60 gives "-60 dB" and a
     * missing extra gives "0 dB".
     */
    String rssiText;
    TextView rssiView;
    TextView firmwareVersionView;
    TextView modelNumberView;
    Boolean enabledFlag = false;
    /**
     * Peripheral Activity context. Set to {@code this}.
     */
    final Context activityContext = this;
    /**
     * {@link CordovaPlugin} class instance registered as activityResultCallback.
     */
    private CordovaPlugin activityResultCallback;

    /**
     * Static switch that gates every logMessage call made under a logging check; while false, the
     * logger menu item is also hidden.
     */
    static boolean loggingEnabled = false;


    /**
     * Device name and address are read again from the intent on every resume; the address is also
     * the key for connecting and for unregistering in onPause.
     */
    private String deviceName;
    private String deviceAddress;
    TextView peripheralNameView;
    private TextView peripheralAddressView;
    /**
     * Both menu items are null until onCreateOptionsMenu has run, and they are never looked up in
     * the Production flavor.
     */
    private MenuItem connectMenuItem = null;
    private MenuItem disconnectMenuItem = null;
    /**
     * activityResultKeepRunning keeps the value keepRunning had when a plugin last started an
     * activity for a result.
     */
    private boolean activityResultKeepRunning;
    private boolean keepRunning;
    /**
     * Reset to false at the start of each resume and set to true only by onMessage when the web
     * view reports "onPageFinished".
     */
    boolean pageFinished = false;
    /**
     * Set when the update activity returns status 2. The next onResume then skips the firmware
     * check once and clears the flag again.
     */
    private boolean firmwareCancelled = false;

    String assetBaseUrl = "file:///android_asset/www/";

    /**
     * Header for servicesList, inflated anew on each non-Production resume; bindViews reads two of
     * its child views.
     */
    private View listHeaderView;
    /**
     * Raw bytes of the last characteristic value handled in the Production flavor, kept after the
     * hex string is built.
     */
    private byte[] lastData = null;

    /**
     * Pool handed to Cordova plugins through getThreadPool; it grows with demand and is not shut
     * down anywhere in this class.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Scanning state changes need no action on this screen, so this listener method is empty.
     */
    @Override
    public void uiScanningOn() {
    }

    /**
     * Called when connection to device (peripheral) is connected.
     *
     * @param bleGatt   connected BluetoothGatt class instance.
     * @param bleDevice connected BluetoothDevice class instance.
     */
    @Override
    public void uiDeviceConnected(BluetoothGatt bleGatt, BluetoothDevice bleDevice) {
        // Connection handling is posted to the UI thread as a GattConnectedTask instead of
        // touching views here.
        runOnUiThread(new GattConnectedTask(this));
    }

    @Override
    public void uiScanningOff() {
    }

    @Override
    public void uiDeviceConnectTimeout(BluetoothGatt bleGatt, BluetoothDevice bleDevice) {
    }

    @Override
    public void uiDeviceDisconnected(final BluetoothGatt bleGatt, BluetoothDevice bleDevice) {
        // The Developer flavor only updates its views and stays open. Production returns result 0
        // and closes the screen. Any other flavor ignores the disconnect.
        if (BuildConfig.FLAVOR.equals("Developer")) {
            runOnUiThread(new GattStateChangedTask(this));
        }
        else if (BuildConfig.FLAVOR.equals("Production")) {
            Intent result = new Intent();
            result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            result.putExtra("result", 0);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    /**
     * Posts a GattDisconnectTask to the UI thread; the connect menu item calls it once a connect
     * attempt reports success.
     */
    public void handleGattDisconnect(BluetoothGatt bleGatt, BluetoothDevice bleDevice) {
        runOnUiThread(new GattDisconnectTask(this));
    }

    @Override
    public void uiNewValueForCharacteristic(BluetoothGatt bleGatt, BluetoothDevice bleDevice, BluetoothGattService service,
            BluetoothGattCharacteristic characteristic, String featureName, int properties, byte[] aData, String aStr) {
        // All values are forwarded unchanged to a CharacteristicValueTask on the UI thread; the
        // service argument is dropped.
        runOnUiThread(new CharacteristicValueTask(this, characteristic, featureName, properties, aData, aStr));
    }

    @Override
    public void uiStatusUpdate(String status, String detail) {
        // Called directly, not through runOnUiThread. It is skipped while no adapter has been set,
        // and it is always skipped in Production.
        if (serviceAdapter != null && !BuildConfig.FLAVOR.equals("Production")) {
            serviceAdapter.updateStatus(status, detail);
        }
    }

    @Override
    public void uiSuccessfulWrite(BluetoothGatt bleGatt, BluetoothDevice bleDevice, BluetoothGattService service,
            BluetoothGattCharacteristic characteristic, String description) {
        // Only the description of the write reaches the CharacteristicWriteTask; the GATT objects
        // are dropped.
        runOnUiThread(new CharacteristicWriteTask(this, description));
    }

    @Override
    public void uiCharacteristicsDetails(BluetoothGatt bleGatt, BluetoothDevice bleDevice, BluetoothGattService service,
            BluetoothGattCharacteristic characteristic) {
        // Only this activity is passed on; the characteristic details themselves are not used
        // here.
        runOnUiThread(new CharacteristicNotifyTask(this));
    }

    @Override
    public void uiDeviceFound(BluetoothDevice bleDevice, int rssi, byte[] scanRecord, int firmwareRevisionMajor, int firmwareRevisionMinor) {
    }

    @Override
    public void uiDevicesDiscovered(BluetoothGatt bleGatt, BluetoothDevice bleDevice, List<BluetoothGattService> services) {
    }

    @Override
    public void uiCharacteristicForService(BluetoothGatt bleGatt, BluetoothDevice bleDevice, BluetoothGattService service, List<BluetoothGattCharacteristic> chars) {
    }

    @Override
    public void uiDeviceConnecting(BluetoothGatt bleGatt, BluetoothDevice bleDevice) {
        // The connecting callback is turned into a DeviceBondedTask on the UI thread.
        runOnUiThread(new DeviceBondedTask(this));
    }

    @Override
    public void uiClientKeyVerificationError(BluetoothGatt bleGatt, BluetoothDevice bleDevice) {
    }

    @Override
    public void uiProgressUpdate(long current, long total) {
    }

    @Override
    public void uiFailedWrite(BluetoothGatt bleGatt, BluetoothDevice bleDevice, BluetoothGattService service,
            BluetoothGattCharacteristic characteristic, String value) {
    }

    @Override
    public void uiStatusMessage(BluetoothGatt bleGatt, String message) {
    }

    @Override
    public void uiDeviceDisconnecting(BluetoothGatt bleGatt, BluetoothDevice bleDevice) {
    }

    /**
     * Called when RSSI value is read.
     *
     * @param bleGatt   connected BluetoothGatt class instance.
     * @param bleDevice connected BluetoothDevice class instance.
     * @param rssi      value of read RSSI.
     */
    @Override
    public void uiNewRssiAvailable(BluetoothGatt bleGatt, BluetoothDevice bleDevice, final int rssi) {
        // The new RSSI value travels with the RssiUpdateTask so the UI thread can show it.
        runOnUiThread(new RssiUpdateTask(this, rssi));
    }

    /**
     * Shows the given status text on the UI thread.
     *
     * @param errorString Status description.
     */
    public void showStatus(final String errorString) {
        // Safe to call from any thread, because the text is shown by a task on the UI thread.
        runOnUiThread(new ShowStatusTask(this, errorString));
    }


    public void showMessage(final String message) {
        // Like showStatus, but posts a ShowMessageTask with the given text.
        runOnUiThread(new ShowMessageTask(this, message));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so it applies to every view created later. The
        // Holo theme keeps the action bar that the non-Production branch of onResume uses through
        // getActionBar.
        if (BuildConfig.FLAVOR.equals("Production")) {
            setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);
        }
        else {
            setTheme(android.R.style.Theme_Holo);
        }
        super.onCreate(savedInstanceState);
        // Loads the Cordova configuration before any web view is set up in onResume.
        Config.init(this);
    }

    @Override
    protected void onResume() {
        pageFinished = false;

        super.onResume();
        // When the stored back-panel page is "firmware-activity.html", it is replaced with
        // "firmwareupdater.html"; any other page is left as it is.
        if (JBLG4Application.getBackpanelPage().equals("firmware-activity.html")) {
            JBLG4Application.setBackpanelPage(
                    "firmwareupdater.html");
        }
        if (BuildConfig.FLAVOR.equals("Production")) {
            // The content view and web view are rebuilt on every resume, because onPause detaches
            // the web view from its parent. The detached one is destroyed first.
            if (webView != null) {
                webView.getCordovaWebView().handleDestroy();
                webView.destroy();
            }
            setContentView(R.layout.activity_peripheral_production);
            webView = (CordovaNoScrollWebView) findViewById(R.id.eqPlusView);
            // The fresh web view gets this activity as its Cordova interface together with the
            // launching intent.
            webView.initCordova(this, getIntent());
        } else {
            setContentView(R.layout.activity_peripheral_developer);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            // The header is inflated against the root view only for layout parameters and is not
            // attached (false); addHeaderView attaches it later.
            listHeaderView = getLayoutInflater().inflate(
                    R.layout.peripheral_list_services_header,
                    (ViewGroup) findViewById(R.id.root), false);

            // Must come after listHeaderView is inflated, because bindViews looks up two of the
            // header's child views.
            bindViews();
        }
        Intent intent = getIntent();
        deviceName = intent.getStringExtra("BLE_DEVICE_NAME");
        deviceAddress = intent.getStringExtra("BLE_DEVICE_ADDRESS");
        rssiText = intent.getIntExtra("BLE_DEVICE_RSSI", 0) + " dB";

        int majorVersion = intent.getIntExtra("EXTRAS_FIRMWARE_VERSION_MAJOR", 0);
        int minorVersion = intent.getIntExtra("EXTRAS_FIRMWARE_VERSION_MINOR", 0);

        // Returns the shared DeviceConnection for this address, or null when none can be restored;
        // everything after the null check below depends on it.
        bleWrapper = ((JBLG4Application) getApplicationContext()).connect(deviceAddress, this);

        if (bleWrapper == null) {
            // Something is very wrong
            if (loggingEnabled) {
                // Result 0 is sent back and return stops the method, so nothing below dereferences
                // the null wrapper.
                logMessage("ERROR: Failed to restore BleWrapper");
            }

            // Send results back to exit
            Intent result = new Intent();
            result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            result.putExtra("result", 0);
            setResult(Activity.RESULT_OK, result);
            finish();
            return;
        }
        // The revision numbers from the intent are stored on the wrapper before the up-to-date
        // check that follows.
        bleWrapper.setFirmwareRevisionMajor(majorVersion);
        bleWrapper.setFirmwareRevisionMinor(minorVersion);

        // Check if device needs firmware update
        if (!firmwareCancelled && !bleWrapper.isFirmwareUpToDate()) {
            // Example: an update that returned status 2 sets firmwareCancelled; the onResume that
            // follows takes the else branch and clears the flag, so the skip lasts for one resume
            // only.
            startFirmwareUpdate();
        } else {
            firmwareCancelled = false;
            if (!BuildConfig.FLAVOR.equals("Production")) {

                // These views exist only in the developer layout bound by bindViews, which is why
                // this block is skipped in Production.
                peripheralNameView.setText(deviceName);
                modelNumberView.setText("");
                if (bleWrapper.isPaired()) {
                    // A paired device gets a different name color; an unpaired one keeps the
                    // layout's default.
                    peripheralNameView.setTextColor(0xFF66FF66);
                }
                peripheralAddressView.setText(deviceAddress);
                rssiView.setText(rssiText);

                if (BuildConfig.FLAVOR.equals("Developer")) {
                    getActionBar().setTitle(deviceName);
                }

                servicesList.setBackgroundColor(getResources().getColor(
                        android.R.color.transparent));
                // The content view and header are new on every resume, so the header is added once
                // to each new list.
                servicesList.addHeaderView(listHeaderView);
            }
            // Runs setup through a PeripheralSetupTask, started with the string "Disconnected".
            new PeripheralSetupTask(this).execute("Disconnected");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through onBackPressed so the result extra is 1 before the key event is
        // passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Send results back to exit
        Intent result = new Intent();
        result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Result 1 marks a user-initiated exit; the other exits in this class send 0.
        result.putExtra("result", 1);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onDestroy() {
        // De-register the cordova web view.
        if (BuildConfig.FLAVOR.equals("Production")) {
            // Teardown order: detach from the parent, let Cordova destroy its plugins, remove
            // child views, destroy the WebView, then drop the reference. Any exception is only
            // logged, so super.onDestroy still runs.
            try {
                if (webView != null) {
                    if (webView.getParent() != null) {
                        ((ViewGroup) webView.getParent())
                                .removeView(webView);
                    }
                    webView.getCordovaWebView().handleDestroy();
                    webView.removeAllViews();
                    webView.destroy();
                    webView = null;
                }
            } catch (Exception e) {
                if (loggingEnabled) {
                    logMessage("Exception deregistering cordova on PeripheralActivity: " + e.getMessage());
                }
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning is stopped on pause unless the application has scanning enabled. The activity
        // is then unregistered from the wrapper so that it gets no callbacks while paused.
        // A screen that had no wrapper to restore has nothing to stop or unregister.
        if (bleWrapper != null) {
            // Scanning is stopped only when the application does not report that it is scanning.
            if (! ((JBLG4Application) getApplicationContext()).isScanning()) {
                bleWrapper.stopScan();
            }
            bleWrapper.unregisterUpdateReceiver(this, deviceAddress);
        }


        if (BuildConfig.FLAVOR.equals("Production")) {
            try {
                if (webView != null) {
                    if (webView.getParent() != null) {
                        ((ViewGroup) webView.getParent())
                                .removeView(webView);
                    }
                }
            } catch (Exception e) {
                if (loggingEnabled) {
                    logMessage("Exception deregistering cordova on PeripheralActivity: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Password dialog setup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 builds the PIN-change dialog. Both text watchers get both PIN fields and the
        // problem label so they can compare the entries. The dialog is also kept in
        // passwordDialog, and every other id is left to the superclass.
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View textEntryView = factory.inflate(R.layout.password_dialog, (ViewGroup) findViewById(R.id.root), false);
                final EditText pin1 = (EditText) textEntryView.findViewById(R.id.EditText_Pwd1);
                final EditText pin2 = (EditText) textEntryView.findViewById(R.id.EditText_Pwd2);
                final TextView problem = (TextView) textEntryView.findViewById(R.id.TextView_PwdProblem);
                pin1.addTextChangedListener(new FirstPinWatcher(this, pin1, pin2, problem));
                pin2.addTextChangedListener(new SecondPinWatcher(this, pin1, pin2, problem));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Change PIN (6 digits)");
                builder.setView(textEntryView);
                builder.setNegativeButton(android.R.string.cancel, new PinCancelListener(this)); // negative button listener
                builder.setPositiveButton(android.R.string.ok, new PinConfirmListener(this, pin1, pin2)); // positive button listener
                passwordDialog = builder.create();
                dialog = passwordDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Handles the result of the firmware update activity (request code 2).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The plugin that started a sub-activity gets its result, once.
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(requestCode, resultCode, data);
            activityResultCallback = null;
        }
        // Request code 2 is the firmware update started by startFirmwareUpdate; the logger uses
        // request code 1 and needs no handling here. Results other than the cases below, such as
        // RESULT_CANCELED without extras, keep this screen open.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null && data.getExtras() != null) {
                    // getInt returns 0 when "result" is missing, and no branch below handles 0 for
                    // a cancelled result.
                    int status = data.getExtras().getInt("result");
                    // Statuses 1, 3 and 4 all close the wrapper, return result 0 and finish. An
                    // exception from close is only logged, so the screen still exits.
                    if (status == 1) {
                        if (loggingEnabled) {
                            logMessage("Firmware update aborted unexpectedly");
                        }
                        Intent result = new Intent();
                        if (result != null) {
                            result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                        try {
                            bleWrapper.close();
                        } catch (Exception e) {
                            if (loggingEnabled) {
                                logMessage("OnActivityResult: Exception " + e.getMessage());
                            }
                        }
                        if (result != null) {
                            result.putExtra("result", 0);
                            setResult(Activity.RESULT_OK, result);
                        }
                        finish();
                    } else if (status == 2) {
                        if (loggingEnabled) {
                            logMessage("Firmware update activity cancelled without starting");
                        }
                        // With status 2 the screen exits only if the firmware is still out of
                        // date. Otherwise it stays, and the flag set below makes the next onResume
                        // skip the firmware check.
                        if (bleWrapper != null && !bleWrapper.isFirmwareUpToDate()) {
                            Intent result = new Intent();
                            if (result != null) {
                                result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                result.putExtra("result", 0);
                                setResult(Activity.RESULT_OK, result);
                            }
                            finish();
                        }
                        firmwareCancelled = true;
                    } else if (status == 3) {
                        if (loggingEnabled) {
                            logMessage("Firmware update activity aborted by user");
                        }
                        Intent result = new Intent();
                        if (result != null) {
                            try {
                                result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            } catch (Exception e) {
                                if (loggingEnabled) {
                                    logMessage("onActivityResult: result is " + status + ": Exception " + e.getMessage());
                                }
                            }
                        }
                        try {
                            bleWrapper.close();
                        } catch (Exception e) {
                            if (loggingEnabled) {
                                logMessage("OnActivityResult: Exception " + e.getMessage());
                            }
                        }
                        if (result != null) {
                            result.putExtra("result", 0);
                            setResult(Activity.RESULT_OK, result);
                        }
                        finish();
                    } else if (status == 4) {
                        if (loggingEnabled) {
                            logMessage("Other");
                        }
                        Intent result = new Intent();
                        if (result != null) {
                            try {
                                result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            } catch (Exception e) {
                                if (loggingEnabled) {
                                    logMessage("onActivityResult: result is " + status + ": Exception " + e.getMessage());
                                }
                            }
                        }
                        try {
                            bleWrapper.close();
                        } catch (Exception e) {
                            if (loggingEnabled) {
                                logMessage("OnActivityResult: Exception " + e.getMessage());
                            }
                        }
                        if (result != null) {
                            result.putExtra("result", 0);
                            setResult(Activity.RESULT_OK, result);
                        }
                        finish();
                    }
                }
            } else if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null
                    && data.getExtras().getInt("result") == 0) {
                if (loggingEnabled) {
                    logMessage("Firmware update completed successfully");
                }
                if (bleWrapper != null) {
                    bleWrapper.close();
                }
                Intent result = new Intent();
                if (result != null) {
                    result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    result.putExtra("result", 0);
                    setResult(Activity.RESULT_OK, result);
                }
                finish();
            }
        }
    }

    /**
     * Adds a "Copy" item and copies the text of the pressed view to the clipboard.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The text is copied to the clipboard when the menu is built, before "Copy" is chosen. The
        // view must be a TextView, because the cast throws otherwise.
        menu.add(0, v.getId(), 0, "Copy");
        TextView textView = (TextView) v;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(textView.getText());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (!BuildConfig.FLAVOR.equals("Production")) {
            // The peripheral menu exists only outside Production; that flavor always gets an empty
            // menu and returns true.
            getMenuInflater().inflate(R.menu.peripheral, menu);

            connectMenuItem = menu.findItem(R.id.device_connect);
            disconnectMenuItem = menu.findItem(R.id.device_disconnect);

            if (!loggingEnabled) {
            	/* If we don't have logs - hide these artifacts...*/
                menu.findItem(R.id.show_logger_activity).setVisible(false);
            }
            // Exactly one of connect or disconnect is visible, chosen by the current connection
            // state.
            if (bleWrapper.isConnected()) {
                connectMenuItem.setVisible(false);
                disconnectMenuItem.setVisible(true);
            } else {
                connectMenuItem.setVisible(true);
                disconnectMenuItem.setVisible(false);
            }
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation finishes without setResult, unlike the back key.
                finish();
                result = true;
                break;
            case R.id.device_disconnect:
                // The item is disabled and the menu refreshed before the disconnect request, then
                // re-enabled once isConnected reports false. The loop blocks the calling thread
                // until then.
                disconnectMenuItem.setEnabled(false);
                invalidateOptionsMenu();
                bleWrapper.disconnect();
                while (bleWrapper.isConnected()) {
                    // Wait here until the device disconnects.
                }
                disconnectMenuItem.setEnabled(true);
                invalidateOptionsMenu();

                result = true;
                break;
            case R.id.device_connect:
                // The connect item is disabled before the attempt. It is re-enabled only on the
                // success path, where both connect() and isConnected() must be true.
                connectMenuItem.setEnabled(false);
                invalidateOptionsMenu();
                statusView.setText("Connecting...");
                if (bleWrapper == null) {
                    // With no wrapper the status reads "Connection error" and the item reports not
                    // handled.
                    statusView.setText("Connection error");
                    break;
                }
                boolean statusConnected = bleWrapper.connect();

                if (bleWrapper.isConnected()
                        && statusConnected) {
                    handleGattDisconnect(bleWrapper.getGatt(),
                            bleWrapper.getDevice());
                    connectMenuItem.setEnabled(true);
                    if (serviceAdapter != null && !BuildConfig.FLAVOR.equals("Production")) {
                        serviceAdapter.notifyDataSetChanged();
                    }

                    invalidateOptionsMenu();

                    result = true;
                } else {
                    statusView.setText("Connection timed out");
                }

                break;
            case R.id.show_logger_activity:
                showLogger();
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * This does nothing unless the device is connected and the wrapper has a device. It builds a
     * flat list of alternating keys and values for reportEvent, so every add must come in a
     * key-then-value pair.
     */
    public void sendSpeakerData() {
        // Nothing is sent while the device is disconnected, and the device-specific keys are added
        // only when the wrapper has a BluetoothDevice.
        if (bleWrapper.isConnected()) {

            byte[] networkMemberId =
                    bleWrapper.speakerData.getNetworkMemberId();
            // Only the first byte of the network member id is reported, so the array must not be
            // empty.
            byte memberId = networkMemberId[0];

            List<String> data = new ArrayList<String>();
            data.add("networkId");
            // The networkId value is the application's connection mode turned into a string.
            data.add(((JBLG4Application) getApplicationContext())
                    .getConnectionMode() + "");
            data.add("networkMemberId");
            data.add(memberId + "");

            BluetoothDevice device = bleWrapper.getDevice();
            if (device != null) {

                data.add("speakerName");
                // A null device name is added as a null value, and reportEvent then leaves the
                // speakerName key out.
                data.add(device.getName());

                data.add("speakerAddress");
                data.add(device.getAddress());

                data.add("speakerModel");
                data.add(String
                        .valueOf(bleWrapper.getModelId()));

                data.add("speakerFriendlyName");
                String friendlyName = ((JBLG4Application) getApplicationContext())
                        .getDeviceSetting(device.getAddress(),
                                "speakerFriendlyName");
                // A missing or empty stored friendly name is sent as an empty string rather than
                // leaving the key out.
                if (friendlyName != null && friendlyName.length() > 0) {
                    data.add(friendlyName);
                } else {
                    data.add("");
                }

                data.add("needsFirmwareUpdate");
                if (bleWrapper.isFirmwareUpToDate()) {
                    data.add("false");
                } else {
                    data.add("true");
                }

                data.add("speakerFirmwareMajor");
                data.add("" + bleWrapper.getFirmwareMajor());

                data.add("speakerFirmwareMinor");
                data.add("" + bleWrapper.getFirmwareMinor());

                data.add("presetValue");
                byte[] presetIndex = bleWrapper.speakerData.getPreset();
                int presetValue = 0;
                // Preset bytes 0 to 3 are reported as that same number, and any other byte is
                // reported as 0.
                if (presetIndex[0] == (byte) 0) {
                    presetValue = 0;
                }
                if (presetIndex[0] == (byte) 1) {
                    presetValue = 1;
                }
                if (presetIndex[0] == (byte) 2) {
                    presetValue = 2;
                }
                if (presetIndex[0] == (byte) 3) {
                    presetValue = 3;
                }
                data.add(String.valueOf(presetValue));

                int value = bleWrapper.decodeVolume(bleWrapper.speakerData.getVolume());

                data.add("volumeValue");
                data.add(String.valueOf(value));


                value = bleWrapper.speakerData.getMute()[0];
                int mute = 0;
                // Any non-zero first mute byte is reported as 1, and zero as 0.
                if (value != 0) {
                    mute = 1;
                }

                data.add("muteValue");
                data.add(String.valueOf(mute));


                byte[] delayBytes = bleWrapper.speakerData.getDelay();

                // The first four delay bytes are read as a little-endian int; a shorter array is
                // padded with zeros by copyOfRange. Example: bytes E0 01 00 00 give 480, which
                // toDelayValue turns into 10.0.
                final ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(delayBytes, 0, 4));
                int rawDelay = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();

                float delay = toDelayValue(rawDelay);

                data.add("delayValue");
                data.add(String.valueOf(delay));


                byte[] eqpSettings = bleWrapper.speakerData.getEqPlusSettings();


                int eqPlusEnabled = 0;
                int tone = 0;
                int eqpUeq = 0;
                int eqpVol = 0;

                // Each of the first four EQ-plus bytes reports 1 only when it is exactly 1, so a
                // byte of 2 reports 0. The array needs at least four entries.
                if (eqpSettings[0] == (byte) 1) {
                    eqPlusEnabled = 1;
                }
                if (eqpSettings[1] == (byte) 1) {
                    tone = 1;
                }
                if (eqpSettings[2] == (byte) 1) {
                    eqpUeq = 1;
                }
                if (eqpSettings[3] == (byte) 1) {
                    eqpVol = 1;
                }

                data.add("EQPEnable");
                data.add(String.valueOf(eqPlusEnabled));


                data.add("EQPTone");
                data.add(String.valueOf(tone));

                data.add("EQPUEQ");
                data.add(String.valueOf(eqpUeq));


                data.add("EQPVOL");
                data.add(String.valueOf(eqpVol));


                byte[] bassGainArray = bleWrapper.speakerData.getBassGain();
                // Gains and Q factors are decoded as floats by the wrapper, while the centre
                // frequencies below are decoded as ints.
                float bassGain = bleWrapper.decodeFloat(bassGainArray);

                data.add("bassGainValue");
                data.add(String.valueOf(bassGain));


                byte[] trebleGainArray = bleWrapper.speakerData.getTrebleGain();
                float trebleGain = bleWrapper.decodeFloat(trebleGainArray);

                data.add("trebleGainValue");
                data.add(String.valueOf(trebleGain));

                byte[] ueq1GainArray = bleWrapper.speakerData.getUeq1Gain();
                float ueq1Gain = bleWrapper.decodeFloat(ueq1GainArray);
                data.add("UEQ1GainValue");
                data.add(String.valueOf(ueq1Gain));

                byte[] ueq1FCArray = bleWrapper.speakerData.getUeq1Frequency();
                int ueq1FC = bleWrapper.decodeFrequency(ueq1FCArray);
                data.add("UEQ1FCValue");
                data.add(String.valueOf(ueq1FC));

                byte[] ueq1QArray = bleWrapper.speakerData.getUeq1Q();
                float ueq1Q = bleWrapper.decodeFloat(ueq1QArray);
                data.add("UEQ1QValue");
                data.add(String.valueOf(ueq1Q));


                byte[] ueq2GainArray = bleWrapper.speakerData.getUeq2Gain();
                float ueq2Gain = bleWrapper.decodeFloat(ueq2GainArray);
                data.add("UEQ2GainValue");
                data.add(String.valueOf(ueq2Gain));


                byte[] ueq2FCArray = bleWrapper.speakerData.getUeq2Frequency();
                int ueq2FC = bleWrapper.decodeFrequency(ueq2FCArray);
                data.add("UEQ2FCValue");
                data.add(String.valueOf(ueq2FC));

                byte[] ueq2QArray = bleWrapper.speakerData.getUeq2Q();
                float ueq2Q = bleWrapper.decodeFloat(ueq2QArray);
                data.add("UEQ2QValue");
                data.add(String.valueOf(ueq2Q));

                byte[] ueq3GainArray = bleWrapper.speakerData.getUeq3Gain();
                float ueq3Gain = bleWrapper.decodeFloat(ueq3GainArray);
                data.add("UEQ3GainValue");
                data.add(String.valueOf(ueq3Gain));

                byte[] ueq3FCArray = bleWrapper.speakerData.getUeq3Frequency();
                int ueq3FC = bleWrapper.decodeFrequency(ueq3FCArray);
                data.add("UEQ3FCValue");
                data.add(String.valueOf(ueq3FC));

                byte[] ueq3QArray = bleWrapper.speakerData.getUeq3Q();
                float ueq3Q = bleWrapper.decodeFloat(ueq3QArray);
                data.add("UEQ3QValue");
                data.add(String.valueOf(ueq3Q));

                int factoryBlink = 0;
                byte[] blinkingStates = bleWrapper.speakerData.getBlinkingStates();

                // index 1: 0 = blink off, anything else = blink on
                if (blinkingStates[1] != 0) {
                    factoryBlink = 1;
                }

                data.add("factoryBlink");
                data.add(String.valueOf(factoryBlink));

                byte[] polarityBytes = bleWrapper.speakerData.getPolarity();
                int polarity = 0;
                // A polarity byte of zero reports 0, and anything else reports 1.
                if (polarityBytes[0] == (byte) 0) {
                    polarity = 0;
                }
                else {
                    polarity = 1;
                }
                data.add("polarityValue");
                data.add(String.valueOf(polarity));

                // The list is built in every flavor, but it reaches the web view only in
                // Production.
                if (BuildConfig.FLAVOR.equals("Production")) {
                    reportEvent("getSpeakerData", data);
                }
                // After the report, scanning is stopped unless the application reports that it is
                // scanning.
                if (! ((JBLG4Application) getApplicationContext()).isScanning()) {
                    bleWrapper.stopScan();
                }
            }
        }
    }

    final void reportRssi(String rssi) {
        // The list holds a single key-value pair, the same layout reportEvent expects from
        // sendSpeakerData.
        List<String> list = new ArrayList<String>();
        list.add("rssi");
        list.add(rssi);

        // RSSI reports go to the web view only in the Production flavor.
        if (BuildConfig.FLAVOR.equals("Production")) {
            reportEvent("rssiEvent", list);
        }

    }

    /**
     * The JSON event is passed through this method.
     *
     * @param eventName - name of the event includes the event which
     *                  needs to be fired.
     * @param data      - key/value pairs added to the event
     */
    public void reportEvent(String eventName, List<String> data) {

        JSONObject dataStructure = new JSONObject();

        try {
            // The event name is always stored under "eventType", ahead of the pairs from the list.
            dataStructure.put("eventType", eventName);
            // Pairs are read two at a time while i < size - 1, so a trailing key without a value
            // is dropped. Example: a list of 3 entries produces only the pair at 0 and 1. An empty
            // list gives only the eventType.
            for (int i = 0; i < data.size() - 1; i += 2)
                dataStructure.put(data.get(i), data.get(i + 1));
        } catch (JSONException e) {
            // On a JSON error the stack trace is printed, and whatever was put before the failure
            // is still sent below.
            e.printStackTrace();
        }

        // The event is sent only once the web view and its plugin manager exist; the object goes
        // to the plugin registered under that name.
        if (webView != null && webView.getCordovaWebView().getPluginManager() != null) {
            ((JBLG4Plugin) webView.getCordovaWebView()
                    .getPluginManager().getPlugin("JBLG4Plugin"))
                    .reportEvent(dataStructure);
        }
    }

    public void refreshView() {
        // Posts a RefreshViewTask so callers on any thread can trigger a view refresh.
        runOnUiThread(new RefreshViewTask(this));
    }

    final void logMessage(String msg) {
        String latestLogMessage;

        // A new formatter is created on each call. Each entry is the local time with milliseconds,
        // " : ", the message and a newline, appended to the shared LogStore.
        SimpleDateFormat logDateFormat = new SimpleDateFormat(
                "yyyy.MM.dd HH:mm:ss.SSS", Locale.US);
        String currentDateTimeString = logDateFormat.format(
                new Date());
        latestLogMessage = currentDateTimeString + " : " + msg + "\n";
        LogStore.getInstance()
                .append(latestLogMessage);
    }

    private void showLogger() {
        Intent intent = new Intent(this, LoggerActivity.class);
        // Request code 1 is not handled in onActivityResult, so returning from the logger only
        // resumes this screen.
        startActivityForResult(intent, 1);
    }

    /**
     * Starts the firmware update activity for the connected device.
     */
    public void startFirmwareUpdate() {
        if (bleWrapper == null) {
            if (loggingEnabled) {
                logMessage("startFirmwareUpdateActivity(): ERROR: mBleWrapper is null");
            }
        } else {
            // A linked device is first switched over on a separate thread, which calls this again
            // on the UI thread once the wrapper reports the device as no longer connected.
            if (bleWrapper.isPaired()) {
                new Thread(new OtaSwitchTask(this)).start();
                return;
            }
            if (!BuildConfig.FLAVOR.equals("Production")) {
                Toast.makeText(getApplicationContext(), "Switching to OTA mode... ", Toast.LENGTH_LONG).show();
            }
            Intent intent = new Intent(getApplicationContext(), FirmwareUpdateActivity.class);
            // Name and address come from the wrapper's current device, not from the intent.
            // Request code 2 links the result to the firmware branch of onActivityResult.
            if (bleWrapper != null && bleWrapper.getDevice() != null) {
                intent.putExtra("BLE_DEVICE_NAME", bleWrapper.getDevice().getName());
                intent.putExtra("BLE_DEVICE_ADDRESS", bleWrapper.getDevice().getAddress());
                startActivityForResult(intent, 2);
            } else {
                // Called without the loggingEnabled check used elsewhere, so this error is always
                // written to the LogStore.
                logMessage("ERROR:  mBleWrapper.getDevice() is NULL");
                Toast.makeText(getApplicationContext(), "ERROR: Cannot start firmware update activity", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public Activity getActivity() {
        // Cordova uses this activity as its host activity.
        return this;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Records that the web view has finished loading its page.
     */
    @Override
    public Object onMessage(String id, Object data) {
        // Any other message id is ignored, and null is returned for every id.
        if (id.equals("onPageFinished")) {
            pageFinished = true;
        }

        return null;
    }

    /**
     * Sets the activityResultCallback.
     *
     * @param plugin plugin to register
     */
    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    @Override
    public void startActivityForResult(CordovaPlugin plugin, Intent intent,
                                       int requestCode) {
        // The plugin is stored even when null, replacing any earlier callback. keepRunning is
        // saved first and then cleared only when a plugin is given.
        this.activityResultCallback = plugin;

        activityResultKeepRunning = keepRunning;
        if (plugin != null) {
            keepRunning = false;
        }

        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Requires the developer content view and listHeaderView to exist; the last two text views are
     * looked up in the header, not the activity layout.
     */
    private void bindViews() {
        firmwareVersionView = (TextView) findViewById(R.id.firmware_version);
        modelNumberView = (TextView) findViewById(R.id.model_number);
        peripheralNameView = (TextView) findViewById(R.id.peripheral_name);
        peripheralAddressView = (TextView) findViewById(R.id.peripheral_address);
        rssiView = (TextView) findViewById(R.id.peripheral_rssi);
        statusView = (TextView) findViewById(R.id.peripheral_status);
        servicesList = (ListView) findViewById(R.id.listView);
        serviceListTitleView = (TextView) listHeaderView
                .findViewById(R.id.peripheral_service_list_title);
        expandInfoView = (TextView) listHeaderView
                .findViewById(R.id.expand_jblg4_info);
        webView = (CordovaNoScrollWebView) findViewById(R.id.eqPlusView);
    }

    float toDelayValue(int delay) {
        // The raw count is divided by 48.0 in double arithmetic and then narrowed to float; for
        // example, 96 gives 2.0 and 24 gives 0.5.
        return (float) (delay / 48.0);
    }

    /**
     * Runs the worker task on a new thread.
     */
    public void startWorker() {
        // Each call starts a new thread for a new WorkerTask; nothing here limits how many run at
        // once.
        Thread thread = new Thread(new WorkerTask(this));
        thread.start();
    }

    public void setFeatureValue(final FeatureCommand command,
                                                final String value) {

        // A null value is never posted to the UI thread; at most it is logged, together with the
        // command.
        if (value == null) {
            if (loggingEnabled) {
                logMessage("ERROR: setFeatureValue() called with null value for command " + command);
            }
        } else {
            // Both the command and the value are passed to a SetFeatureValueTask on the UI thread.
            runOnUiThread(new SetFeatureValueTask(this, command, value));
        }
    }

    /**
     * Handles a characteristic value received from the connected device and
     * passes it on as a hex string.
     */
    public void handleCharacteristicValue(final BluetoothGattCharacteristic characteristic, final String featureName, final int properties, final byte[] aData, final String aStr) {
        // Values are handled only in the Production flavor; the outer check also excludes Factory,
        // and other flavors fall through with no effect.
        if (!BuildConfig.FLAVOR.equals("Factory")) {

            if (BuildConfig.FLAVOR.equals("Production")) {

                lastData = aData;
                String hexValue = "";

                // Each byte becomes two upper-case hex digits behind one "0x" prefix, so bytes 01
                // and AB give "0x01AB". Null or empty data leaves the hex string empty.
                if (lastData != null && lastData.length > 0) {
                    final StringBuilder stringBuilder = new StringBuilder(lastData.length);
                    for (byte byteChar : lastData)
                        stringBuilder.append(String.format("%02X", byteChar));
                    hexValue = "0x" + stringBuilder.toString();
                }


                // The characteristic is matched by UUID against the wrapper's data characteristic
                // first, then against its feature characteristic.
                if (bleWrapper.dataCharacteristic != null
                        && characteristic.getUuid().equals(
                        bleWrapper.dataCharacteristic
                                .getUuid())) {

                    if (serviceAdapter != null) {
                        if (! BuildConfig.FLAVOR.equals("Production")) {
                            serviceAdapter.updateDataValue(hexValue, aStr);
                        }
                    }

                } else if (bleWrapper.featureCharacteristic != null
                        && characteristic.getUuid().equals(
                        bleWrapper.featureCharacteristic
                                .getUuid())) {

                    // Only frames whose first two bytes are zero carry a feature change. The index
                    // is read big-endian from bytes 3 and 4, and bytes 5 to 8 are the parameter,
                    // zero-padded if the frame is shorter. Example: bytes 00 00 xx 00 05 give
                    // feature index 5. The frame needs at least five bytes.
                    if (aData[0] == (byte) 0 && aData[1] == (byte) 0) {
                        byte[] indexBytes = {aData[3], aData[4]};
                        final ByteBuffer bb = ByteBuffer
                                .wrap(indexBytes);
                        Short featureIndex = bb
                                .order(ByteOrder.BIG_ENDIAN)
                                .getShort();

                        byte[] parameterArr = Arrays
                                .copyOfRange(aData, 5, 9);

                        handleFeatureChange(parameterArr, featureIndex);
                    }

                    if (serviceAdapter != null) {
                        // The adapter is given the hex string whether or not the frame carried a
                        // feature change.
                        serviceAdapter.updateFeatureValue(hexValue, aStr);
                    }

                }
            }
        }
    }

    public void handleFeatureChange(byte[] returnData, Short featureIndex) {
        // The index is compared with the position of the feature's name in the wrapper's
        // featureNames list. Presets and EQ-plus enable are checked separately, so one call may
        // act on both.
        if (bleWrapper.featureNames
                .indexOf("FEATURE_PRESETS") == featureIndex) {
            if (BuildConfig.FLAVOR.equals("Production")) {
                // Production reports the whole speaker state again instead of only the changed
                // value.
                sendSpeakerData();
            }
            else {
                // Other flavors post a PresetChangeTask with the raw four parameter bytes.
                runOnUiThread(new PresetChangeTask(this, returnData));
            }
        }

        if (bleWrapper.featureNames
                .indexOf("FEATURE_EQ_PLUS_ENABLE") == featureIndex) {
            if (BuildConfig.FLAVOR.equals("Production")) {
                sendSpeakerData();
            }
            else {
                // As for presets, non-Production flavors post the raw parameter bytes, here to an
                // EqPlusChangeTask.
                runOnUiThread(new EqPlusChangeTask(this, returnData));
            }
        }

    }
}

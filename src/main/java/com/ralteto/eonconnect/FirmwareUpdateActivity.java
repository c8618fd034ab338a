/*
 * Drives a firmware update of a BLE speaker and, in the Production flavor, hosts a Cordova web
 * page that receives speaker events. onResume gets the speaker connection from the application
 * object, registers this activity as its GATT listener and resets the update state. The start
 * button launches a FirmwareWriteTask thread. BLE callbacks pass their work to small Runnable
 * classes through handler posts or runOnUiThread, and a disconnect partway through a transfer
 * starts a FirmwareUploadTask. The speaker's counters and flags are shared with those tasks.
 * finishWithResult turns the final state into a result code, and sendEvent forwards key/value
 * pairs to JBLG4Plugin.
 */
package com.ralteto.eonconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdateActivity extends Activity implements BleGattListener, CordovaInterface {

	private boolean started = false;
	/**
	 * While this is false and an update write is running, the cancel button posts cancelAction
	 * instead of finishing.
	 */
	boolean cancelAllowed = false;
	//fields to be used only if the build flavor is Production
	private CordovaPlugin activityResultPlugin;
	/**
	 * Copy of keepRunning taken when a plugin starts a sub-activity.
	 */
	private boolean activityResultKeepRunning;
	/**
	 * Set to false whenever a plugin starts a sub-activity.
	 */
	private boolean keepRunning;
	private CordovaNoScrollWebView webView;
	private LinearLayout webViewLayout;
	private LinearLayout firmwareUpdateLayout;
	private String assetBaseUrl = "file:///android_asset/www/";

	/**
	 * Handed to Cordova plugins through getThreadPool.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	private Boolean  resumed = false;
	/**
	 * Set through setReady and polled by waitForUpdateThenReset; the synchronized accessors make
	 * the value seen across threads.
	 */
	private boolean readyToFinish = false;

	synchronized void setReady(boolean ready) {
		readyToFinish = ready;
	}
	private synchronized boolean isReady() {
		return this.readyToFinish;
	}


	String deviceName;
	String deviceAddress;
	String sessionTitle;
	// common text fields
	TextView peripheralNameView;
	TextView peripheralAddressView;
	TextView peripheralRssiView;
	TextView peripheralStatusView;
	private TableRow tableRow;

	/**
	 * Created with the activity on the main thread, so runnables posted here run on the UI thread.
	 */
	Handler handler = new Handler();

	final FirmwareViewHolder viewHolder = new FirmwareViewHolder(this);

	/**
	 * Assigned in onResume; if the connection cannot be made there, the activity finishes.
	 */
	DeviceConnection speaker = null;
	private MenuItem connectItem = null;
	private MenuItem disconnectItem = null;
	boolean cancelRequested = false;

	Runnable startUpdateAction = new StartUpdateRunnable(this);

	Runnable cancelAction = new CancelUpdateRunnable(this);

	// set once the web page has finished loading
	boolean pageLoaded = false;


	@Override
	public void uiDeviceFound(BluetoothDevice device, int rssi,
								byte[] scanRecord, int firmwareRevisionMajor, int firmwareRevisionMinor) {
	}

	@Override
	public void uiScanningOn() {
	}

	@Override
	public void uiScanningOff() {
	}

	@Override
	public void uiCharacteristicsDetails(BluetoothGatt gatt,
			BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch) {
		// Each reported characteristic is handed to speaker.
		speaker.processCharacteristic(ch);
	}

	@Override
	public void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device) {
		// runOnUiThread runs the runnable at once if already on the UI thread, otherwise queues it
		// there.
		runOnUiThread(new GattConnectedRunnable(this));
	}

	@Override
	public void uiDeviceConnectTimeout(BluetoothGatt gatt, BluetoothDevice device) {
		// force call to onPrepareOptionsMenu
		if(!BuildConfig.FLAVOR.equals("Production")) invalidateOptionsMenu();
		// A connect timeout is handled like a disconnect, so a partial transfer can still be
		// resumed.
		uiDeviceDisconnected(gatt, device);
	}

	@Override
	public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {

		if (speaker != null) {
			// A resume happens only for a running, unstopped update with a known block total that
			// has not been fully sent. For example, 120 of 300 blocks requests a reset, shows the
			// updating screen and restarts the upload on a new thread. At 300 of 300, or with no
			// update, only the menu is refreshed.
			if (speaker.updateInProgress && !speaker.transferStopped
					&& speaker.totalBlockCount > 0
					&& speaker.sentBlockCount != speaker.totalBlockCount) {
				speaker.setResetRequested(true);
				runOnUiThread(new ShowUpdatingRunnable(this));
				new Thread(new FirmwareUploadTask(this)).start();
			} else {
				handler.post(new RefreshMenuRunnable(this));
			}
			// force call to onPrepareOptionsMenu
			if(!BuildConfig.FLAVOR.equals("Production")) invalidateOptionsMenu();
		}

	}

	/**
	 * Blocks the calling thread, polling every 100 ms, until another thread calls setReady(true).
	 * It then clears the flag and schedules ResetUiRunnable. There is no timeout, and calling this
	 * on the UI thread would freeze it.
	 */
	final void waitForUpdateThenReset() {
		// resetState clears readyToFinish, so a true left from an earlier run cannot end the wait
		// early.
		resetState();
		
		// wait until the ready flag is set
		while (!isReady()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Clearing the flag makes the next wait block again.
		setReady(false);
		runOnUiThread(new ResetUiRunnable(this));
	}

	@Override
	public void uiStatusUpdate(String description, String property) {
	}

	@Override
	public void uiDevicesDiscovered(BluetoothGatt gatt, BluetoothDevice device,
			List<BluetoothGattService> services) {
	}

	@Override
	public void uiClientKeyVerificationError(BluetoothGatt gatt, BluetoothDevice device) {
	}

	@Override
	public void uiCharacteristicForService(BluetoothGatt gatt,
			BluetoothDevice device, BluetoothGattService service,
			List<BluetoothGattCharacteristic> characteristics) {
	}

	@Override
	public void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device,
			int rssi) {
		runOnUiThread(new ReadRssiRunnable(this,rssi));
	}

	@Override
	public void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, String operation) {
	}

	@Override
	public void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device,
									  BluetoothGattService service, BluetoothGattCharacteristic characteristic, String uuid,
									  int instance, byte[] value, String timestamp) {
		// The write counts as acknowledged only when the changed characteristic has the same UUID
		// as the speaker's firmware characteristic.
		if (speaker.firmwareCharacteristic!=null &&
				characteristic!=null && characteristic.getUuid().toString().length()>0 && characteristic.getUuid().equals(speaker.firmwareCharacteristic.getUuid())) {
			speaker.setWriteAcknowledged(true);
		}
	}

	@Override
	public void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, String description) {
	}

	@Override
	public void uiDeviceConnecting(BluetoothGatt gatt, BluetoothDevice device) {
	}

	@Override
	public void uiStatusMessage(BluetoothGatt gatt, String message) {
		// Posted so the status text is updated on the UI thread.
		handler.post(new StatusMessageRunnable(this, message));
	}

	@Override
	public void uiDeviceDisconnecting(BluetoothGatt gatt,
			BluetoothDevice device) {
	}

	@Override
	public void uiProgressUpdate(long elapsedTimeMilliseconds,
			long writtenBytes) {
		// Progress values travel with the runnable so the UI thread can display them later.
		handler.post(new ProgressUpdateRunnable(this, elapsedTimeMilliseconds, writtenBytes));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Production uses a full-screen layout with a transparent Cordova web view showing the
		// bundled page. Other flavors use the developer layout with an Up button.
		if (BuildConfig.FLAVOR.equals("Production")) {
			setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);
			setContentView(R.layout.activity_fwupdate_production);
			webViewLayout = (LinearLayout)findViewById(R.id.web_view_linear_layout);
			firmwareUpdateLayout = (LinearLayout)findViewById(R.id.firmware_update_linear_layout);
			webView = (CordovaNoScrollWebView)findViewById(R.id.firmwareUpdateWebView);
			webView.setBackgroundColor(Color.TRANSPARENT);
			// Cordova setup runs before the page load so the engine and plugin entries exist when
			// the page starts.
			webView.initCordova(this, getIntent());
			webView.loadUrl(assetBaseUrl + "firmware-activity.html");
		} else {
			setContentView(R.layout.activity_fwupdate_developer);
			// enable the action bar's Up button
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);

		}

		// tableRow is assigned in bindViews, so this must precede the setVisibility call below.
		bindViews();
		
		viewHolder.firmwareFileText = (TextView)findViewById(R.id.firmware_file_value);
		viewHolder.chooseImageButton = (Button)findViewById(R.id.fw_choose_image_btn);
		tableRow.setVisibility(View.GONE);
		viewHolder.progressBar = (ProgressBar)findViewById(R.id.firmware_update_progress_bar);
		viewHolder.startUpdateButton = (Button)findViewById(R.id.fw_update_start_update_btn);
		viewHolder.statusText = (TextView)findViewById(R.id.status_text_value);
		
		// Only the "Developer" flavor gets the timing fields and only "Production" the model and
		// version fields; in any other flavor both groups stay null.
		if (BuildConfig.FLAVOR.equals("Developer")) {
			viewHolder.elapsedTimeText = (TextView)findViewById(R.id.elapsed_time_value);
			viewHolder.otaElapsedTimeText = (TextView)findViewById(R.id.ota_elapsed_time_value);
			viewHolder.throughputText = (TextView)findViewById(R.id.average_throughput_value);
			viewHolder.crcText = (TextView)findViewById(R.id.firmware_crc_value);
			viewHolder.sequenceText = (TextView)findViewById(R.id.sequence_value);
			viewHolder.bytesWrittenText = (TextView)findViewById(R.id.bytes_written_value);
		}
		if (BuildConfig.FLAVOR.equals("Production")) {
			viewHolder.speakerModelText = (TextView)findViewById(R.id.speaker_model);
			viewHolder.currentFirmwareText = (TextView)findViewById(R.id.firmware_current_value);
			viewHolder.candidateFirmwareText = (TextView)findViewById(R.id.firmware_candidate_value);
			viewHolder.percentText = (TextView)findViewById(R.id.firmware_update_percent);
			viewHolder.percentText.setText("0.00%");
		}

		// Start begins disabled; nothing in onCreate enables it.
		viewHolder.startUpdateButton.setEnabled(false);

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Each resume starts with no cancel pending.
		cancelRequested = false;
				
		Intent intent = getIntent();
		deviceName = intent.getStringExtra("BLE_DEVICE_NAME");
		deviceAddress = intent.getStringExtra("BLE_DEVICE_ADDRESS");
		
		// force the connection to occur
		speaker = ((JBLG4Application) getApplicationContext()).connect(
				deviceAddress, this);
		// Without a connection, registration and reset are skipped.
		if (speaker == null) {
			finish();
			return;
		}
		
		if (BuildConfig.FLAVOR.equals("Production")) {
			viewHolder.speakerModelText.setText(speaker.getModelName());
			viewHolder.currentFirmwareText.setText(speaker.getFirmwareMajor() + "." + speaker.getFirmwareMinor());
			// Versions arrive with underscores, so "1_5" is shown as "1.5".
			// startFirmwareUpgradeButtonOnClick compares the underscore form.
			String candidateVersion = speaker.getCandidateVersion().replaceAll("_", ".");
			viewHolder.candidateFirmwareText.setText(candidateVersion);
		}
		
		// Paired with unregisterUpdateReceiver in onPause.
		speaker.registerUpdateReceiver(this, deviceAddress);
		speaker.setGattListener(this);
		// The screen stays on while the activity is in front; onPause clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		speaker.elapsedTime = 0;

		viewHolder.firmwareFileText.setText("assets/" + speaker.getImageFileName());
		
		// Resets counters and flags before any new update and checks the connection.
		resetState();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (BuildConfig.FLAVOR.equals("Production")) {
			try {
				// Teardown order: detach from the parent, let Cordova handle destroy, then destroy
				// the WebView. Any exception is ignored so the rest of onDestroy is not blocked.
				if (webView != null) {
					if (webView.getParent() != null) {
						((ViewGroup)webView.getParent()).removeView(webView);
					}
					webView.getCordovaWebView().handleDestroy();
					webView.removeAllViews();
					webView.destroy();
					// A null webView stops sendEvent from reaching the destroyed view.
					webView = null;
				}
			} catch (Exception e){
			}

		}
	}


	@Override
	protected void onPause() {
		super.onPause();

		// detach the webView from its parent
		if (BuildConfig.FLAVOR.equals("Production")) {
			try {
				if (webView != null) {
					if (webView.getParent() != null) {
						((ViewGroup)webView.getParent()).removeView(webView);
					}
				}
			} catch (Exception e) {
			}
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (speaker != null) {
			// speaker can be null here when onResume finished early.
			speaker.unregisterUpdateReceiver(this, deviceAddress);
		}
		// Because the activity finishes on every pause, it is never resumed again and onResume's
		// setup runs once per instance.
		finish(); // should finish activity when user navigates to home or other app
  }

  @Override
  public boolean  onCreateOptionsMenu(Menu menu) {
	  // Only non-Production builds get a menu, and the logger, connect and disconnect items are
	  // always hidden in it.
	  if (!BuildConfig.FLAVOR.equals("Production")) {
		  getMenuInflater().inflate(R.menu.peripheral, menu);
		  menu.findItem(R.id.show_logger_activity).setVisible(false);
		  connectItem = menu.findItem(R.id.device_connect);
		  disconnectItem = menu.findItem(R.id.device_disconnect);
		  connectItem.setVisible(false);
		  disconnectItem.setVisible(false);
		  if (speaker.updateInProgress) {
			  menu.findItem(R.id.show_logger_activity).setVisible(false);
			  disconnectItem.setVisible(false);
		  }
	  }
	  return true;
  }

	@Override
  public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation is locked to the new orientation each time it changes.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	  boolean result;
	  // The logger case falls through to default so result is still assigned.
	  switch(item.getItemId()) {
		case android.R.id.home:
			// respond to the action bar's Up/Home button
			finishWithResult();
			return true;

		// show logger activity if requested by user, then fall through to the default handling
		case R.id.show_logger_activity:
			openLogger();

	    default:
	      result =  super.onOptionsItemSelected(item);
	  }
	  return result;
	}


	@Override
	public void onBackPressed() {
		// Non-Production builds run BackPressRunnable and then navigate back. Production ignores
		// back while an update is in progress.
		if (!BuildConfig.FLAVOR.equals("Production")) {
			runOnUiThread(new BackPressRunnable(this));
			super.onBackPressed();
		} else if (!speaker.updateInProgress) {
			super.onBackPressed();
		}
	}


	/*
	 * This method is invoked when the CANCEL FIRMWARE UPGRADE button is pressed
	 */
	public void cancelFirmwareUpgradeButtonOnClick(@SuppressWarnings("unused") View v) {
		// A busy speaker, or an update write that may not be cancelled, posts cancelAction.
		// Otherwise the cancel is recorded and finishWithResult reports it, for example result 2
		// when no update had started.
		if (speaker.isBusy() || (speaker.isWriting() && speaker.updateInProgress && !cancelAllowed)) {
			handler.post(cancelAction);
		} else {
			cancelRequested = true;
			finishWithResult();
		}
	}

	/*
	 * This method is invoked when the START FIRMWARE UPGRADE button is pressed.
	 */
	public void startFirmwareUpgradeButtonOnClick(@SuppressWarnings("unused") View v) {
  		// check if the current firmware revision matches the candidate image
		String fwRev = speaker.getFirmwareMajor() + "_" + speaker.getFirmwareMinor();
		// When current "1_5" equals candidate "1_5", startUpdateAction is posted instead of
		// starting the update directly.
		if (fwRev.equals(speaker.getCandidateVersion())) {
			handler.post(startUpdateAction);
		} else {
			startFirmwareUpdate();
		}
	}

	public void startFirmwareUpdate() {
		// The cancelled flag is cleared even when an update is already running.
		speaker.setUpdateCancelled(false);
		if (!speaker.updateInProgress) {
		    // Setting the flag before the thread starts means a second tap finds it true and
		    // starts no second writer.
		    speaker.updateInProgress = true;
			speaker.prepareUpdate(speaker.getDevice());
		  	new Thread(new FirmwareWriteTask(this)).start();
		}
	}

	/*
	 * This just closes the activity and returns a result to the calling activity
	 */
	final void finishWithResult() {
		// A fully sent image (for example 300 of 300 blocks, with more than 0) gives RESULT_OK
		// with result 0. Otherwise RESULT_CANCELED carries 1 (update running, not cancelled), 2
		// (cancelled with no update started and no complete transfer), 3 (cancelled in any other
		// state) or 4 (any other case).
		Intent bundleIntent = new Intent();
		int result;
		boolean newSession;
		
		// we need to know if the update succeeded or if it was cancelled
		
		if ((speaker.sentBlockCount == speaker.totalBlockCount) && (speaker.sentBlockCount > 0)) {
			speaker.startNewSession();
			bundleIntent.putExtra("result", 0);
			setResult(Activity.RESULT_OK, bundleIntent);
			finish();
			return;
		}


		if (speaker.updateInProgress && !(speaker.isTransferComplete()) && !cancelRequested) {
			// firmware update in progress
			result = 1;
			newSession = true;
		} else if (!speaker.updateInProgress && !(speaker.isTransferComplete()) && cancelRequested) {
			// firmware update canceled by user before the transfer of data
			result = 2;
			newSession = false;
		} else{
			// firmware update canceled by user after the transfer of data but
			// before it's activation has been requested.
			if (cancelRequested) {
				// After a cancel, a new session is started only if the speaker already reports
				// current firmware.
				newSession = speaker.isFirmwareUpToDate();

				result = 3;
			} else{
				result = 4;
				newSession = true;
			}
		}
		bundleIntent.putExtra("result", result);

		// Every exit that is not a success requests a reset.
		speaker.setResetRequested(true);

		if (newSession){
			speaker.startNewSession();
		}
		setResult(Activity.RESULT_CANCELED, bundleIntent);
		
		if(!BuildConfig.FLAVOR.equals("Production")){
			Toast.makeText(getApplicationContext(), "Switching to JBLG4 Command Interface... ", Toast.LENGTH_LONG).show();

		}
		finish();
	}

	private void resetState() {
		// Resets the display, makes the speaker ready for a new update and clears the reset and
		// finish flags and counters. Because it dereferences speaker, it may run only after
		// onResume assigned one.
		handler.post(new ResetDisplayRunnable(this));
		// clear the reset flag so it can be initiated again
		speaker.setReadyForUpdate(true);
		speaker.setResetRequested(false);
		setReady(false);
		// clear firmware update detection flags
		speaker.updateInProgress = false;
		speaker.writeCount = 0;
		speaker.errorCount = 0;

		speaker.setSequence((short) 0);
		// With -1 as the last index, no block counts as already written.
		speaker.lastBlockIndex = -1; // all blocks must be overwritten

		// The connection check is started last, after all state is cleared.
		new ConnectionCheckTask(this).execute(new String[]{"Connected"});

	}

	private void openLogger() {
		Intent loggerIntent = new Intent(this,	LoggerActivity.class);
		// Started with request code 1.
		startActivityForResult(loggerIntent, 1);
	}
	
	private void bindViews() {
		peripheralNameView = (TextView) findViewById(R.id.peripheral_name);
		peripheralAddressView = (TextView) findViewById(R.id.peripheral_address);
		peripheralRssiView = (TextView) findViewById(R.id.peripheral_rssi);
		peripheralStatusView = (TextView) findViewById(R.id.peripheral_status);
		tableRow = (TableRow)findViewById(R.id.tableRow6);
	}



	/*
	 * Defining methods required as part of Cordova Interface
	 * ------------------------------------------------------
	 */

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	@Override
	public Object onMessage(String id, Object data) {
		// Only the "onPageFinished" message changes state; every message returns null.
		if(id.equals("onPageFinished")) {
			pageLoaded = true;
		}
		return null;
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		activityResultPlugin = plugin;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The plugin that started a sub-activity gets its result, once.
		if (activityResultPlugin != null) {
			activityResultPlugin.onActivityResult(requestCode, resultCode, data);
			activityResultPlugin = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		// The plugin is remembered so onActivityResult can pass it the result once.
		activityResultPlugin = command;

		// keepRunning is saved, then cleared when a plugin is given.
		this.activityResultKeepRunning = keepRunning;
		if (command != null) {
			keepRunning = false;
		}
		super.startActivityForResult(intent, requestCode);
	}

	void sendRssiEvent(String rssi_value) {
		// Events are built as alternating key/value lists, here ["rssi", value], and sent only in
		// Production.
		List<String> post_data = new ArrayList<String>();
		post_data.add("rssi");
		post_data.add(rssi_value);
		if(BuildConfig.FLAVOR.equals("Production")){
			sendEvent("rssiEvent",post_data);
		}
	}

	public void sendSpeakerData() {
		String str;

		byte [] speakerid = speaker.speakerData.getNetworkMemberId();
		// Only the first byte is used, and it is sign-extended, so 0xFF becomes -1.
		int networkMemberId = speakerid[0];

		List<String> post_data = new ArrayList<String>();
		post_data.add("networkId"); post_data.add(((JBLG4Application)getApplicationContext()).getConnectionMode()+"");
		post_data.add("networkMemberId"); post_data.add(networkMemberId + "");
		post_data.add("speakerName");
		BluetoothDevice device = speaker.getDevice();
		// If the device, its name or its address is null, the list is incomplete and no event is
		// sent.
		if (device != null) {
			str = device.getName();
			if (str != null) {
				post_data.add(str);
				post_data.add("speakerAddress");
				str = device.getAddress();
				if (str != null) {
					post_data.add(str);

					post_data.add("speakerModel");
					post_data.add(String.valueOf(speaker.getModelId()));

					post_data.add("speakerFriendlyName");
					str = ((JBLG4Application)getApplicationContext()).getDeviceSetting(speaker.getDevice().getAddress(), "speakerFriendlyName");
					// A missing or empty friendly name is sent as "".
					if (str!=null && str.length()>0) post_data.add(str);
					else  post_data.add("");

					post_data.add("needsFirmwareUpdate");
					if (!speaker.isFirmwareUpToDate()) post_data.add("true");
					else post_data.add("false");

					post_data.add("speakerFirmwareMajor");
					post_data.add(speaker.getFirmwareMajor() + "");
					post_data.add("speakerFirmwareMinor");
					post_data.add(speaker.getFirmwareMinor() + "");

					/* Get Presets*/
					byte [] preset = speaker.speakerData.getPreset();
					int presetValue = 0;
					// Only first bytes 0x00 to 0x03 are mapped; any other value reports preset 0.
					if(preset[0] == 0x00) presetValue = 0;
					if(preset[0] == 0x01) presetValue = 1;
					if(preset[0] == 0x02) presetValue = 2;
					if(preset[0] == 0x03) presetValue = 3;
					post_data.add("presetValue"); post_data.add(String.valueOf(presetValue));

					/* Get Volume */
					int volumeValue = speaker.decodeVolume(speaker.speakerData.getVolume());
					post_data.add("volumeValue"); post_data.add(String.valueOf(volumeValue));

					/* Get Mute */
					boolean muteValue = (speaker.speakerData.getMute()[0] != 0x00);
					post_data.add("muteValue"); post_data.add(String.valueOf(muteValue ? 1 : 0));

					/* Get EQ */
					byte[] EQP = speaker.speakerData.getEqPlusSettings();
					// A flag is on only when its byte is exactly 0x01; any other value sends 0.
					boolean EQPEnable = (EQP[0] == 0x01);
					boolean EQPTone = (EQP[1] == 0x01);
					boolean EQPUEQ = (EQP[2] == 0x01);
					boolean EQPVOL = (EQP[3] == 0x01);

					post_data.add("EQPEnable"); post_data.add(String.valueOf(EQPEnable ? 1 : 0));
					post_data.add("EQPTone"); post_data.add(String.valueOf(EQPTone ? 1 : 0));
					post_data.add("EQPUEQ"); post_data.add(String.valueOf(EQPUEQ ? 1 : 0));
					post_data.add("EQPVOL"); post_data.add(String.valueOf(EQPVOL ? 1 : 0));

					float bassgainValue = speaker.decodeFloat(speaker.speakerData.getBassGain());
					post_data.add("bassGainValue"); post_data.add(String.valueOf(bassgainValue));

					float trebleGainValue = speaker.decodeFloat(speaker.speakerData.getTrebleGain());
					post_data.add("trebleGainValue"); post_data.add(String.valueOf(trebleGainValue));

					/* Table 1*/
					float ueq1_gainValue = speaker.decodeFloat(speaker.speakerData.getUeq1Gain());
					post_data.add("UEQ1GainValue"); post_data.add(String.valueOf(ueq1_gainValue));

					int ueq1_fcValue = speaker.decodeFrequency(speaker.speakerData.getUeq1Frequency());
					post_data.add("UEQ1FCValue"); post_data.add(String.valueOf(ueq1_fcValue));

					float ueq1_QValue = speaker.decodeFloat(speaker.speakerData.getUeq1Q());
					post_data.add("UEQ1QValue"); post_data.add(String.valueOf(ueq1_QValue));

					/* Table 2*/
					float ueq2_gainValue = speaker.decodeFloat(speaker.speakerData.getUeq2Gain());
					post_data.add("UEQ2GainValue"); post_data.add(String.valueOf(ueq2_gainValue));

					int ueq2_fcValue = speaker.decodeFrequency(speaker.speakerData.getUeq2Frequency());
					post_data.add("UEQ2FCValue"); post_data.add(String.valueOf(ueq2_fcValue));

					float ueq2_QValue = speaker.decodeFloat(speaker.speakerData.getUeq2Q());
					post_data.add("UEQ2QValue"); post_data.add(String.valueOf(ueq2_QValue));

					/* Table 3*/
					float ueq3_gainValue = speaker.decodeFloat(speaker.speakerData.getUeq3Gain());
					post_data.add("UEQ3GainValue"); post_data.add(String.valueOf(ueq3_gainValue));

					int ueq3_fcValue = speaker.decodeFrequency(speaker.speakerData.getUeq3Frequency());
					post_data.add("UEQ3FCValue"); post_data.add(String.valueOf(ueq3_fcValue));

					float ueq3_QValue = speaker.decodeFloat(speaker.speakerData.getUeq3Q());
					post_data.add("UEQ3QValue"); post_data.add(String.valueOf(ueq3_QValue));

					if(BuildConfig.FLAVOR.equals("Production")){
						sendEvent("getSpeakerData",post_data);
					}
				}
			}
		}

	}

	private void sendEvent(String event, List<String> strings) {
		JSONObject post_data = new JSONObject();
		try{
			post_data.put("eventType", event);
			// Pairs are read two at a time up to size - 1, so an odd trailing key is dropped. For
			// example, ["rssi","-60"] becomes {"eventType":event,"rssi":"-60"}. A repeated key
			// keeps its last value.
			for (int i = 0; i < strings.size() - 1; i+= 2) {
				post_data.put(strings.get(i), strings.get(i+1));
			}
		} catch (JSONException e) {
			// On a JSON error the partly filled object is still reported.
			e.printStackTrace();
		}
		// Nothing is sent after onDestroy has cleared webView or before a plugin manager exists.
		if(webView != null && webView.getCordovaWebView().getPluginManager()!=null){
			JBLG4Plugin plugin = (JBLG4Plugin)webView.getCordovaWebView().getPluginManager().getPlugin("JBLG4Plugin");
			plugin.reportEvent(post_data);
		}
	}

}

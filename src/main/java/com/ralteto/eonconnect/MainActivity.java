/*
 * Connects Android Bluetooth LE scanning, runtime permissions and the screen keep-on flag to
 * native code running inside a Qt activity. onCreate stores the instance in the static thiz,
 * requests missing permissions, obtains the adapter, builds a scan callback suited to the API
 * level and registers a receiver for adapter state changes. startScanning and stopScanning use
 * that adapter and callback, so they depend on onCreate having run first. Each usable scan result
 * goes to the native deviceFoundCallback, and a granted permission request or the adapter powering
 * on is reported through permissionGranted and hostPoweredOnCallback.
 */
package com.ralteto.eonconnect;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class MainActivity extends org.qtproject.qt5.android.bindings.QtActivity {
    /**
     * Assigned in onCreate and never cleared. It holds the most recently created instance and is
     * null before the first onCreate.
     */
    static public MainActivity thiz;

    /**
     * onCreate assigns only one of these two callbacks, chosen by API level: the ScanCallback on
     * Lollipop and later, the LeScanCallback before that. The other stays null.
     */
    private BluetoothAdapter.LeScanCallback mDeviceFoundCallback = null;
    private ScanCallback mDeviceFoundCallBackNew = null;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;

    /**
     * Implemented in native code. It receives the raw advertisement bytes, the device address
     * string, its name, its class-of-device value and the RSSI for each result that onScanCallback
     * accepts.
     */
    static public native void deviceFoundCallback(byte[] scanRecord,
                                                  String deviceAddress,
                                                  String deviceName, int deviceClass,
                                                  int rssi);
    static public native void permissionGranted();
    static public native void hostPoweredOnCallback();
    /**
     * Returns true only when every permission in the group for this API level is held. Above R
     * that group is the three Bluetooth runtime permissions. Otherwise it is two location and two
     * storage permissions.
     */
    private boolean arePermissionsGranted() {
        boolean permissionGranted = false;

        // This split matches the one in grantPermissions and onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if(ContextCompat.checkSelfPermission( this, Manifest.permission.BLUETOOTH_SCAN ) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission( this, Manifest.permission.BLUETOOTH_ADVERTISE ) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission( this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
                Log.d("arePermissionsGranted" , "No");
                permissionGranted = false;
            }
            else
            {
                Log.d("arePermissionsGranted" , "Yes");
                permissionGranted = true;
            }
        }
        else{

            final boolean hasCoarsePermission = ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            final boolean hasFinePermission = ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // On R and below the storage permissions are required as well, so a device with
            // location granted but storage denied still returns false and triggers a new request
            // on every onStart.
            final boolean writeExternalPermission = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            final boolean readExternalPermission = ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if(hasCoarsePermission && hasFinePermission && writeExternalPermission && readExternalPermission) {
                Log.d("arePermissionsGranted" , "Yes");
                permissionGranted = true;
            } else {
                Log.d("arePermissionsGranted" , "No");
                permissionGranted = false;
            }
        }
        return permissionGranted;
    }

    /**
     * Both requests use code 1234, the only code onRequestPermissionsResult accepts. Above R the
     * order is two location, two storage, then three Bluetooth entries, and the result indexes 0
     * to 6 follow that order. Below M nothing is requested, so permissionGranted is never reported
     * on those versions.
     */
    private void grantPermissions() {

        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.BLUETOOTH_CONNECT},
                    1234);
        }
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    1234);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thiz = this;
        // The request is asynchronous, so the adapter setup below runs before the user answers.
        if(!arePermissionsGranted()) {
            grantPermissions();
        }
        try {
            // From API 23 the typed getSystemService overload is used. Older versions need the
            // string-keyed lookup and a cast.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBluetoothManager = getApplicationContext().getSystemService(BluetoothManager.class);
            } else {
                mBluetoothManager = (BluetoothManager) getApplicationContext().
                        getSystemService(Context.BLUETOOTH_SERVICE);
            }
            // If the lookup throws, the Throwable is only logged and mBluetoothAdapter stays null.
            // startScanning then just logs the exception it hits.
            mBluetoothAdapter = mBluetoothManager.getAdapter();

        }
        catch(Throwable th) {
            Log.d("BluetoothManager Exception: ",th.getMessage());
            if (th.getCause() != null) {
                Log.d("BluetoothManager Exception: ",th.getCause().getMessage());
            }
            th.printStackTrace();
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mDeviceFoundCallBackNew = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult scanResult){
                    final BluetoothDevice device = scanResult.getDevice();
                    // getScanRecord may be null. A null record is passed on, and onScanCallback
                    // rejects it.
                    byte[] scanRecord = scanResult.getScanRecord() == null ? null : scanResult.getScanRecord().getBytes();
                    int rssi = scanResult.getRssi();
                    // Exceptions from onScanCallback, including those from the native call, are
                    // logged and dropped so that one bad result does not escape the scanner
                    // callback.
                    try {
                        onScanCallback(device, rssi, scanRecord);
                    }
                    catch (Exception e){
                        Log.d("Bluetooth: " , "added try catch block to avoid crash in android 13");
                    }
                }
            };
        }
        else{
            mDeviceFoundCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    try {
                        onScanCallback(device, rssi, scanRecord);
                    }
                    catch (Exception e){
                        Log.d("Bluetooth: " , "added try catch block to avoid crash in android 13");
                    }
                }

            };
        }
        // Registered for the activity's whole life and unregistered in onDestroy, so adapter
        // power-on is reported only while this instance exists.
        IntentFilter filter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver,
                filter);

    }
    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate goes with this instance.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rechecked on every start, so permissions revoked while the app was in the background are
        // requested again when it returns.
        if(!arePermissionsGranted()) {
            grantPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results)
    {
        Log.d("onRequestPermissionsResult", String.format("%d", requestCode));
        super.onRequestPermissionsResult(requestCode, permissions, results);

        // Result count must match grantPermissions for this API level: seven entries above R, four
        // otherwise. A denied or cancelled request leaves native code uncalled. Above R the storage
        // entries 2 and 3 are not checked, because Android 13 and later always deny them.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // if request is cancelled, result arrays are empty
            if (1234 == requestCode &&
                    results.length >= 7 && results [0] == PackageManager.PERMISSION_GRANTED
                    && results [1] == PackageManager.PERMISSION_GRANTED
                    && results [4] == PackageManager.PERMISSION_GRANTED
                    && results [5] == PackageManager.PERMISSION_GRANTED
                    && results [6] == PackageManager.PERMISSION_GRANTED
            )
                permissionGranted();

        }
        else {
            // if request is cancelled, result arrays are empty
            if (1234 == requestCode &&
                    results.length >= 4 && results[0] == PackageManager.PERMISSION_GRANTED
                    && results[1] == PackageManager.PERMISSION_GRANTED
                    && results[2] == PackageManager.PERMISSION_GRANTED
                    && results[3] == PackageManager.PERMISSION_GRANTED
            )
                permissionGranted();
        }
    }

    /**
     * Static access point for callers that have no activity reference. It returns null until
     * onCreate has run.
     */
    static public MainActivity getMainActivity()
    {
        Log.d("Bluetooth: " , "getMainActivity");
        return thiz;
    }

    /**
     * Drops any result whose device or scan record is null, logging an error for it. Otherwise it
     * forwards the record together with the device address, name, class and RSSI.
     */
    private void onScanCallback(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        if (device == null) {
            Log.d("Bluetooth: ", "ERROR: BluetoothAdapter.LeScanCallback callback called with null BluetoothDevice");
            return;
        }
        if (scanRecord == null) {
            Log.d("Bluetooth: ",  "ERROR: BluetoothAdapter.LeScanCallback callback called with null scanRecord");
            return;
        }

        deviceFoundCallback(scanRecord, device.getAddress(),  device.getName(), device.getBluetoothClass().getDeviceClass(), rssi);

    }

    /**
     * Walks the advertisement as a sequence of structures, each a length byte followed by a type
     * byte and length minus one data bytes. Structures whose type is not 0x16 are skipped. For a
     * service-data structure whose length is at least 20, it logs 20 data bytes, reads 16 bytes as
     * two little-endian longs, builds a UUID from them and compares it with JBL_SERVICE.
     */
    private void parseScanRecord(BluetoothDevice device, byte[] scanRecord, int rssi) {
        int currentPos = 0;
        int recordLength;
        byte currentRecordType;
        // Stopping two bytes short of the end leaves room to read both the length and the type
        // byte. For a 31-byte record, the loop runs while currentPos is below 29.
        int recordEndCondition = scanRecord.length - 2;

        while (currentPos >= 0 && currentPos < recordEndCondition) {
            // The length is read as a signed Java byte, so values above 127 come out negative.
            recordLength = scanRecord[currentPos++];
            if (recordLength == 0) {
                // Reach the record end, so break the loop.
                break;
            }
            currentRecordType = scanRecord[currentPos++];

            // Check if the record is a service data.
            if (currentRecordType != 0x16) {
                // Do not get service data, skip it and prepare for the record end.
                currentPos += (recordLength - 1);
                continue;
            }

            // Continue processing bytes until recordData is startup the length of the service data.
            while (recordLength >= 20)
            {
                try
                {
                    // This copies the 20 bytes that start right after the type byte. If currentPos
                    // + 20 passes the array end, copyOfRange pads the copy with zeros. If
                    // currentPos itself is past the end, it throws, and the catch below handles
                    // that.
                    byte[] recordData = Arrays.copyOfRange(scanRecord, currentPos, currentPos + 20);

                    StringBuilder stringBuilder = new StringBuilder();
                    for (byte b : recordData) {
                        stringBuilder.append(String.format("%02X ", b));
                    }
                    Log.d("Record: ", stringBuilder.toString());

                    // Get the mostSigBits according to current postion and offset.
                    currentPos++;
                    int offset = 16;
                    // The copy spans 17 bytes, but only the first 16 are wrapped. In little-endian
                    // order the first eight bytes 01 02 03 04 05 06 07 08 become the long
                    // 0x0807060504030201, and the next eight become the second long.
                    ByteBuffer b = ByteBuffer.wrap(Arrays.copyOfRange(scanRecord, currentPos - 1, currentPos + offset), 0, 16).order(ByteOrder.LITTLE_ENDIAN);
                    long mostSigBits = b.getLong();
                    Log.d("mostSigBits: ", String.format("%x",mostSigBits));

                    // Get the leastSigBits according to current postion and offset.
                    long leastSigBits = b.getLong();
                    Log.d("leastSigBits: ", String.format("%x",leastSigBits));

                    // Combine most and least byte to UUID
                    UUID serviceDataUUID = new UUID(leastSigBits, mostSigBits);

                    // On a match, the four bytes after the 16 UUID bytes are read, at data offsets
                    // 16 to 19. Reading past the array end throws and is caught below.
                    if(serviceDataUUID.equals(BleDefinedUUIDs.Service.JBL_SERVICE)) {
                        byte seqnumHi = scanRecord[currentPos + offset - 1];
                        byte seqnumLo = scanRecord[currentPos + offset];
                        byte flagsHi = scanRecord[currentPos + offset + 1];
                        byte flagsLo = scanRecord[currentPos + offset + 2];

                    }

                    // After this step currentPos is 16 bytes past the start of the service data.
                    // The outer loop reads its next length byte from that position.
                    currentPos += 15;
                    break;
                }
                catch(IndexOutOfBoundsException i){
                    // ArrayIndexOutOfBoundsException from the direct indexing above is a subclass,
                    // so it is caught here too. Any other Throwable is rethrown unchanged.
                    Log.d("Bluetooth: ", "BleWrapper: IndexOutOfBoundsException. " + i.toString());
                }
                catch (Throwable th)
                {
                    throw th;
                }
                // Skip ahead and retry with the remaining service data.
                currentPos += 15;
                recordLength -= 16;
            }
        }
    }

    /**
     * Window flags must be changed on the UI thread, so the change is posted with runOnUiThread.
     * This lets any thread call the method, and the flag clears asynchronously.
     */
    public void enableSleep() {
        //function to make phone go back to sleep
        Log.d("sleep","EnableSleeping");
        // FLAG_KEEP_SCREEN_ON
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }
    /**
     * The keep-on flag stays set on this window until enableSleep clears it.
     */
    public void disableSleep() {
        //function to make phone stay awake indefinitely
        Log.d("sleep","disableSleeping");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * From Lollipop on, it scans with an empty filter list, so every advertisement is reported, in
     * low-latency mode. Older versions use startLeScan. Any exception, such as from a null adapter
     * or from the null scanner returned while Bluetooth is off, is only logged, so the caller gets
     * no sign of failure.
     */
    public void startScanning()
    {
        Log.d("Bluetooth: " , "startScanning");
        try {

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                final ScanSettings scanSettings = scanSettingsBuilder.build();
                // stopScanning must pass this same callback object for the scan to stop.
                bluetoothLeScanner.startScan(filters, scanSettings, mDeviceFoundCallBackNew);
            }
            else {
                mBluetoothAdapter.startLeScan(mDeviceFoundCallback);
            }
        } catch (Exception e) {
            Log.d("Bluetooth: " , "ERROR: startScanning() threw exception: "+e.getMessage());
        }
    }
    public void stopScanning()
    {
        Log.d("Bluetooth: " , "stopScanning");
        try {

            // The null check lets stopScanning run quietly when onCreate failed to obtain an
            // adapter.
            if (mBluetoothAdapter != null)
            {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    bluetoothLeScanner.stopScan(mDeviceFoundCallBackNew);
                }
                else {
                    mBluetoothAdapter.stopLeScan(mDeviceFoundCallback);
                }
            }
        } catch (Exception e) {
            Log.d("Bluetooth: " , "ERROR: stopScanning() threw exception: "+e.getMessage());
        }
    }
    /**
     * Fills the caller's array in place with SecureRandom bytes. The number of bytes produced
     * equals the array length, and an empty array is left unchanged.
     */
    public void getBleRandomMac(byte[] bleRandomMac)
    {
        SecureRandom randomGen = new SecureRandom();
        randomGen.nextBytes(bleRandomMac);
    }
    /**
     * Only ACTION_STATE_CHANGED with the state STATE_ON reaches native code. Turning-on,
     * turning-off and off states are ignored. A missing EXTRA_STATE defaults to ERROR, which
     * matches no case.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
                switch(state) {
                    case BluetoothAdapter.STATE_ON:
                        Log.d("Bluetooth: " , "Powered ON");
                        hostPoweredOnCallback();
                        break;
                }
            }
        }
    };
}

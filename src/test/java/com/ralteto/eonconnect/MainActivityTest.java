/*
 * Robolectric tests of MainActivity with ShadowMainActivityNatives in place of its native side.
 * The shadow's call counters and its found list record what reached that side. The tests cover the
 * permission request and which results count as a full grant, and a start with no Bluetooth
 * service. They also cover an LE scan result becoming a found device, stopping the scan, the
 * adapter's power-on broadcast, the keep-screen-on flag and getBleRandomMac. instrumentedPackages
 * names MainActivity so Robolectric instruments that class and the shadow can replace its methods.
 */
package com.ralteto.eonconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.ralteto.eonconnect.standin.ShadowMainActivityNatives;
import com.ralteto.eonconnect.standin.StandInSpeaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static com.ralteto.eonconnect.standin.ShadowMainActivityNatives.found;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's permissions, scanning, power and sleep, with the native side played by ShadowMainActivityNatives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMainActivityNatives.class, instrumentedPackages = "com.ralteto.eonconnect.MainActivity")
public class MainActivityTest {
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void permissionsRequestedAndFullGrantReachesNative() {
        MainActivity a = start();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(1234, r.requestCode);
        // A new int array holds zeros, and 0 is PERMISSION_GRANTED, so every permission starts as
        // granted and only the indices set by hand differ.
        int[] results = new int[r.requestedPermissions.length];
        results[4] = PackageManager.PERMISSION_DENIED;
        a.onRequestPermissionsResult(1234, r.requestedPermissions, results);
        // While index 4 is denied, nothing reaches the native side. Granting it makes the first
        // call.
        assertEquals(0, ShadowMainActivityNatives.permissionGrantedCalls);
        results[4] = PackageManager.PERMISSION_GRANTED;
        a.onRequestPermissionsResult(1234, r.requestedPermissions, results);
        assertEquals(1, ShadowMainActivityNatives.permissionGrantedCalls);
        // From Android 13 on, the storage permissions are always denied.
        results[2] = results[3] = PackageManager.PERMISSION_DENIED;
        // Each result that counts as a full grant calls the native side again, so the count
        // reaches 2 even though nothing new was granted.
        a.onRequestPermissionsResult(1234, r.requestedPermissions, results);
        assertEquals(2, ShadowMainActivityNatives.permissionGrantedCalls);
    }

    @Test
    public void withoutTheBluetoothServiceTheHostStillStarts() {
        ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        // Without the Bluetooth system service, start and startScanning must run without throwing
        // and must report nothing found.
        context.removeSystemService(Context.BLUETOOTH_SERVICE);
        MainActivity a = start();
        a.startScanning();
        assertTrue(found.isEmpty());
    }

    @Test
    public void scanReachesDeviceFoundAndPowerOnReachesNative() {
        StandInSpeaker speaker = new StandInSpeaker("00:00:00:00:00:01", StandInSpeaker.MODELS[0], 1, 0);
        shadowOf(speaker.getDevice()).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER)));
        MainActivity a = start();
        a.startScanning();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Takes the callback that startScanning registered with the scanner's shadow. Taking the
        // first one assumes there is a single running scan.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // A result handed in directly like this, with no scan record, does not reach the native
        // side, so found stays empty.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(speaker.getDevice(), null, -60, 0));
        assertTrue(found.isEmpty());
        // Robolectric hands kept results to no scan with an empty filter list, so the running
        // scan sees the speaker's next advertisement.
        speaker.enterRange();
        // The advertisement from enterRange yields exactly one found device. Its raw scanRecord
        // must parse back to the speaker's name.
        assertEquals(1, found.size());
        assertEquals(speaker.address, found.get(0).address);
        assertEquals(speaker.name, found.get(0).name);
        assertEquals(speaker.name, ScanRecord.parseFromBytes(found.get(0).scanRecord).getDeviceName());
        a.stopScanning();
        // stopScanning must unregister the scan callback.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The broadcast is delivered on the main looper, so the looper is idled before the
        // power-on count is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ShadowMainActivityNatives.hostPoweredOnCalls);
    }

    @Test
    public void sleepFlagAndRandomMac() {
        MainActivity a = start();
        a.disableSleep();
        // Masking tests only the keep-screen-on bit, whatever other window flags are set.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        a.enableSleep();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        byte[] mac = new byte[6];
        a.getBleRandomMac(mac);
        assertFalse(Arrays.equals(new byte[6], mac));
    }
}

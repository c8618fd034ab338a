// Plays the Qt host's part for MainActivity under Robolectric: starts it with a stand-in speaker
// advertising, scans as the native side would and prints what deviceFoundCallback received.
package com.ralteto.eonconnect.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;

import com.ralteto.eonconnect.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

public class QtHostExample {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's run, inside Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ShadowMainActivityNatives.class, instrumentedPackages = "com.ralteto.eonconnect.MainActivity")
    public static class Host {
        @Test
        public void run() {
            StandInSpeaker speaker = new StandInSpeaker("00:00:00:00:00:01", StandInSpeaker.MODELS[0], 1, 0);
            shadowOf(speaker.getDevice()).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                    ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER)));
            // The speaker has turned Bluetooth on.
            Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity.getMainActivity().startScanning();
            // Robolectric hands kept results to no scan with an empty filter list, so the running
            // scan sees the speaker's next advertisement.
            speaker.enterRange();
            for (ShadowMainActivityNatives.Found f : ShadowMainActivityNatives.found) {
                StringBuilder record = new StringBuilder();
                for (byte b : f.scanRecord) {
                    record.append(String.format("%02X", b));
                }
                System.out.println("deviceFoundCallback(" + record + ", " + f.address + ", " + f.name
                        + ", " + f.deviceClass + ", " + f.rssi + ")");
            }
            MainActivity.getMainActivity().stopScanning();
            System.out.println("after stopScanning, running scans: "
                    + shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
        }
    }
}

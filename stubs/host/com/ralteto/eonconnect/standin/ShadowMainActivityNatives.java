// Stands in for the native side of the Qt host: records each call of MainActivity's native methods.
package com.ralteto.eonconnect.standin;

import com.ralteto.eonconnect.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Use with {@code @Config(shadows = ShadowMainActivityNatives.class,
 * instrumentedPackages = "com.ralteto.eonconnect.MainActivity")}.
 */
@Implements(MainActivity.class)
public class ShadowMainActivityNatives extends ShadowActivity {
    /** One entry per deviceFoundCallback call. */
    public static final List<Found> found = new ArrayList<>();
    public static int permissionGrantedCalls;
    public static int hostPoweredOnCalls;

    /** Arguments of one deviceFoundCallback call. */
    public static class Found {
        public final byte[] scanRecord;
        public final String address;
        public final String name;
        public final int deviceClass;
        public final int rssi;

        Found(byte[] scanRecord, String address, String name, int deviceClass, int rssi) {
            this.scanRecord = scanRecord;
            this.address = address;
            this.name = name;
            this.deviceClass = deviceClass;
            this.rssi = rssi;
        }
    }

    /**
     * Under Robolectric this body replaces MainActivity's native method, so each call reaches no
     * native code and only appends its arguments to found, in call order.
     */
    @Implementation
    protected static void deviceFoundCallback(byte[] scanRecord, String deviceAddress,
                                              String deviceName, int deviceClass, int rssi) {
        found.add(new Found(scanRecord, deviceAddress, deviceName, deviceClass, rssi));
    }

    @Implementation
    protected static void permissionGranted() {
        permissionGrantedCalls++;
    }

    @Implementation
    protected static void hostPoweredOnCallback() {
        hostPoweredOnCalls++;
    }

    @Resetter
    public static void reset() {
        found.clear();
        permissionGrantedCalls = 0;
        hostPoweredOnCalls = 0;
    }
}

/*
 * Immutable pairing of a feature name with its list position; toString renders it as name (index).
 */
package com.ralteto.eonconnect;

/**
 * A speaker feature: its name and its index, the name's place in DeviceConnection.featureNames.
 */
public class FeatureCommand {
    public final String name;
    public final int index;

    public FeatureCommand(String name, int index) {
        this.name = name;
        this.index = index;
    }

    @Override
    public String toString() {
        return name + " (" + index + ")";
    }
}

/*
 * Holds the speaker's state in one array behind one lock: the constructors fill it from bytes,
 * apply writes one feature's parameter into its field through the FIELDS table, and toBytes and
 * the getters hand out copies, so callers cannot change the stored array. FEATURES and FIELDS are
 * indexed alike, so a feature index picks both its name and where its value lands.
 */
package com.ralteto.eonconnect;

import java.util.Arrays;
import java.util.List;

/**
 * The speaker's state as its long read carries it (see the protocol at the top of DeviceConnection).
 * Each getter returns a copy of its field.
 */
public class SpeakerData {
	/** Offsets of the fields in the state; LENGTH is its size. */
	public static final int MEMBER_ID = 0, NAME = 1, BLINK = 13, PRESET = 15, VOLUME = 16, MUTE = 17, DELAY = 18,
			EQ_PLUS = 22, BASS = 26, TREBLE = 28, UEQ1 = 30, UEQ2 = 36, UEQ3 = 42, POLARITY = 48, LENGTH = 49;

	/** The features in protocol order: a name's position is its index in feature commands. */
	public static final List<String> FEATURES = Arrays.asList("FEATURE_NETWORK_MEMBER_ID", "FEATURE_BLINK",
			"FEATURE_PRESETS", "FEATURE_VOLUME", "FEATURE_MUTE", "FEATURE_DELAY", "FEATURE_EQ_PLUS_ENABLE",
			"FEATURE_EQ_PLUS_TONE", "FEATURE_EQ_PLUS_UEQ", "FEATURE_EQ_PLUS_VOL", "FEATURE_BASS_GAIN",
			"FEATURE_TREBLE_GAIN", "FEATURE_UEQ1_GAIN", "FEATURE_UEQ1_FREQUENCY", "FEATURE_UEQ1_Q",
			"FEATURE_UEQ2_GAIN", "FEATURE_UEQ2_FREQUENCY", "FEATURE_UEQ2_Q", "FEATURE_UEQ3_GAIN",
			"FEATURE_UEQ3_FREQUENCY", "FEATURE_UEQ3_Q", "FEATURE_POLARITY", "FEATURE_ADM_STORE", "FEATURE_ADM_RECALL");

	/** Per feature: offset and length of the field it sets (none for the ADM slots), and the scale of the page's value. */
	public static final int[][] FIELDS = {{MEMBER_ID, 1, 1}, {BLINK + 1, 1, 1}, {PRESET, 1, 1}, {VOLUME, 1, 1}, {MUTE, 1, 1},
			{DELAY, 4, 48}, {EQ_PLUS, 1, 1}, {EQ_PLUS + 1, 1, 1}, {EQ_PLUS + 2, 1, 1}, {EQ_PLUS + 3, 1, 1},
			{BASS, 2, 100}, {TREBLE, 2, 100}, {UEQ1, 2, 100}, {UEQ1 + 2, 2, 1}, {UEQ1 + 4, 2, 100},
			{UEQ2, 2, 100}, {UEQ2 + 2, 2, 1}, {UEQ2 + 4, 2, 100}, {UEQ3, 2, 100}, {UEQ3 + 2, 2, 1}, {UEQ3 + 4, 2, 100},
			{POLARITY, 1, 1}, {0, 0, 1}, {0, 0, 1}};

	/**
	 * Layout by offset: member id 0, name 1 to 12, blink 13 to 14, preset 15, volume 16, mute 17,
	 * delay 18 to 21, EQ plus 22 to 25, bass 26 to 27, treble 28 to 29, three UEQ blocks of six
	 * bytes from 30, polarity 48.
	 */
	private final byte[] state = new byte[LENGTH];

	public SpeakerData() {
	}

	/** The state from a long read or a kept copy; bytes past LENGTH are ignored. */
	public SpeakerData(byte[] bytes) {
		// A shorter array leaves the remaining bytes zero, since the state starts zeroed.
		System.arraycopy(bytes, 0, state, 0, Math.min(bytes.length, LENGTH));
	}

	public synchronized byte[] toBytes() {
		return state.clone();
	}

	/** Puts a feature's 4-byte parameter (little-endian) into the field that feature sets. */
	public synchronized void apply(int feature, byte[] parameter) {
		// An index outside FIELDS is ignored. Example: feature 10 (FEATURE_BASS_GAIN) has row {26,
		// 2, 100}, so parameter[0] and [1], the low bytes of the little-endian value, go to
		// offsets 26 and 27; the ADM rows copy zero bytes. A parameter shorter than the field
		// length throws ArrayIndexOutOfBoundsException.
		if (feature >= 0 && feature < FIELDS.length) {
			System.arraycopy(parameter, 0, state, FIELDS[feature][0], FIELDS[feature][1]);
		}
	}

	/**
	 * Synchronized so a read never sees a half-applied write; the getters below are not
	 * synchronized themselves but all go through here.
	 */
	private synchronized byte[] field(int offset, int length) {
		return Arrays.copyOfRange(state, offset, offset + length);
	}

	public byte[] getNetworkMemberId() { return field(MEMBER_ID, 1); }

	public byte[] getSpeakerNameBytes() { return field(NAME, 12); }

	/**
	 * Both blink bytes are returned, though apply for FEATURE_BLINK writes only the second, at
	 * offset 14.
	 */
	public byte[] getBlinkingStates() { return field(BLINK, 2); }

	public byte[] getPreset() { return field(PRESET, 1); }

	public byte[] getVolume() { return field(VOLUME, 1); }

	public byte[] getMute() { return field(MUTE, 1); }

	public byte[] getDelay() { return field(DELAY, 4); }

	public byte[] getEqPlusSettings() { return field(EQ_PLUS, 4); }

	public byte[] getBassGain() { return field(BASS, 2); }

	public byte[] getTrebleGain() { return field(TREBLE, 2); }

	public byte[] getUeq1Gain() { return field(UEQ1, 2); }

	public byte[] getUeq1Frequency() { return field(UEQ1 + 2, 2); }

	public byte[] getUeq1Q() { return field(UEQ1 + 4, 2); }

	public byte[] getUeq2Gain() { return field(UEQ2, 2); }

	public byte[] getUeq2Frequency() { return field(UEQ2 + 2, 2); }

	public byte[] getUeq2Q() { return field(UEQ2 + 4, 2); }

	public byte[] getUeq3Gain() { return field(UEQ3, 2); }

	public byte[] getUeq3Frequency() { return field(UEQ3 + 2, 2); }

	public byte[] getUeq3Q() { return field(UEQ3 + 4, 2); }

	public byte[] getPolarity() { return field(POLARITY, 1); }
}

/*
 * Holds static firmware update settings shared across the app.
 */
package com.ralteto.eonconnect;

/**
 * Firmware settings: whether the page must force the update, and the bundled image.
 */
public class FirmwareConfig {
	/**
	 * Static and not final, so any code may switch it at run time.
	 */
	public static boolean enforceFirmwareUpdate = false;

	/** The image under assets; its first two bytes are its version, major then minor. */
	public static final String IMAGE_FILE = "firmware/speaker_2_1.bin";
}

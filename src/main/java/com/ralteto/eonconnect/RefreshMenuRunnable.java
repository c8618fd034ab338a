/*
 * Calls invalidateOptionsMenu, which makes Android call onPrepareOptionsMenu again before the menu
 * is next shown.
 */
package com.ralteto.eonconnect;

/**
 * Rebuilds the options menu after a connection change.
 */
class RefreshMenuRunnable implements Runnable {
	private final FirmwareUpdateActivity activity;

	RefreshMenuRunnable(FirmwareUpdateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.invalidateOptionsMenu();
	}
}

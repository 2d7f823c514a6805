package com.selmelix.CarSounds;

import android.widget.Toast;

final class Audio96904$19 implements Runnable {
	final Audio96904	activity;
	
	Audio96904$19(final Audio96904 audio96904) {
		activity = audio96904;
	}
	
	/**
	 * Removes dialog 3 and reports the failure without showing the info dialog.
	 */
	@Override
	public void run() {
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

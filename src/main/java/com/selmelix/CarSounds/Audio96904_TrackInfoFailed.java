package com.selmelix.CarSounds;

import android.widget.Toast;

final class Audio96904_TrackInfoFailed implements Runnable {
	final Audio96904	activity;
	
	Audio96904_TrackInfoFailed(final Audio96904 audio96904) {
		activity = audio96904;
	}
	
	/**
	 * Removes the loader and reports the failure without showing the info dialog.
	 */
	@Override
	public void run() {
		activity.removeDialog(Audio96904.DIALOG_TRACK_INFO_LOADER);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

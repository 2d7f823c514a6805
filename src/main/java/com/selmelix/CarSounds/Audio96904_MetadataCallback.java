/*
 * Forwards the results of a track metadata load to the activity for the item given at
 * construction. Ready metadata goes to onTrackInfoReady, while errors only set lastStatusHtml, and
 * only for codes -1 and -3.
 */
package com.selmelix.CarSounds;

final class Audio96904_MetadataCallback implements TrackMetadataLoader.MetadataCallback {
	final Audio96904	activity;
	final AudioItem		item;
	
	Audio96904_MetadataCallback(final Audio96904 audio96904, final AudioItem item) {
		activity = audio96904;
		this.item = item;
	}
	
	@Override
	public void onError(final String message, final int messageCode) {
		// Only these message codes keep the text as the last status
		switch (messageCode) {
			case -3:
			case -1:
				activity.lastStatusHtml = message;
				
				break;
				
			default:
				break;
		}
	}
	
	@Override
	public void onMetadataReady(final ShoutcastInfo track) {
		activity.onTrackInfoReady (item, track);
	}
}

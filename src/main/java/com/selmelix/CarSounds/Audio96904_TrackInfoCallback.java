/*
 * Fills the activity's track-info fields for one item once its info arrives, then shows the info
 * dialog. Title and description always come from the item. Artist, album and year come from the
 * info, or are blank when the info is null.
 */
package com.selmelix.CarSounds;

final class Audio96904_TrackInfoCallback implements TrackInfoCallback {
	final Audio96904	activity;
	final AudioItem		item;
	
	Audio96904_TrackInfoCallback(final Audio96904 audio96904, final AudioItem item) {
		activity = audio96904;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo info) {
		// The loader is removed before the info dialog is shown with the fields set below.
		activity.removeDialog(Audio96904.DIALOG_TRACK_INFO_LOADER);
		
		activity.hideRefreshProgress();
		
		activity.trackInfoTitle = item.title;
		
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// The shoutcast text is cleared on this path whether or not info arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.refreshPlaylistAdapter();
		
		activity.showingTrackInfo = true;
		
		activity.loadShuffleMode ();
		activity.showDialog(Audio96904.DIALOG_TRACK_INFO);
	}
}

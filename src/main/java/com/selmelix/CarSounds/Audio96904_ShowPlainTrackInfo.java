package com.selmelix.CarSounds;

final class Audio96904_ShowPlainTrackInfo implements Runnable {
	final Audio96904	activity;
	final AudioItem		item;
	
	Audio96904_ShowPlainTrackInfo(final Audio96904 audio96904, final AudioItem item) {
		activity = audio96904;
		this.item = item;
	}
	
	/**
	 * This has the same result as a null TrackInfo in Audio96904_TrackInfoCallback, except that
	 * loadShuffleMode runs before the fields are set.
	 */
	@Override
	public void run() {
		activity.removeDialog(Audio96904.DIALOG_TRACK_INFO_LOADER);
		
		activity.hideRefreshProgress();
		
		activity.loadShuffleMode ();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.refreshPlaylistAdapter();
		
		activity.showingTrackInfo = true;
		
		activity.showDialog(Audio96904.DIALOG_TRACK_INFO);
	}
}

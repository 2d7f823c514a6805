package com.selmelix.CarSounds;

final class Audio96904$17 implements TrackInfoCallback {
	final Audio96904	activity;
	final AudioItem		item;
	
	Audio96904$17(final Audio96904 audio96904, final AudioItem item) {
		activity = audio96904;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the fields set below.
		activity.removeDialog(3);
		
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
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.refreshPlaylistAdapter();
		
		activity.showingTrackInfo = true;
		
		activity.loadShuffleMode ();
		activity.showDialog(2);
	}
}

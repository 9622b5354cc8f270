package com.mivorio.dev626263.app689520;

/** Track Info handler. */
final class Audio212910$17 implements TrackInfoCallback {
	
	final Audio212910 outer;
	
		final AudioItem item;

    Audio212910$17(Audio212910 outer, 
		final AudioItem item) {
    	
    	super();
		this.outer = outer;
		
		
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
        // Dismiss dialog 3 and display current track metadata.
        outer.removeDialog(3);

        Audio212910.clearTrackInfo(outer);

        // Set text for controls.
        outer.infoTitle = item.title;
        // Without track info, artist, album and genre are cleared, so no values from a previous
        // track are shown.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        outer.infoComment = "";

        // Get description.
        outer.infoDescription = item.description;

        Audio212910.applyTrackFields(outer);

        // The flag is set only after every info field is filled, and dialog 2 is shown last so it
        // opens with them set.
        outer.trackInfoAvailable = true;
        Audio212910.resetTrackState(outer);

        outer.showDialog(2);
    }
}

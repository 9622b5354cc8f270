package com.mivorio.dev626263.app689520;

final class Audio212906$17 implements TrackInfoCallback {
	final Audio212906 outer;
	final AudioItem item;

	Audio212906$17(Audio212906 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio212906.clearTrackInfo(outer);
		outer.infoTitle = item.title;
		// A null result blanks artist, album and genre so values from an earlier track are not
		// shown.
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
		outer.infoDetails = item.description;
		Audio212906.applyTrackFields(outer);
		
		// Set before showDialog so the flag is already true when the dialog is built.
		outer.showingTrackInfo = true;
		Audio212906.resetTrackState(outer);
		outer.showDialog(2);
	}
}

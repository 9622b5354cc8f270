package com.mivorio.dev626263.app689520;

final class Audio212902$17
implements TrackInfoCallback {

	Audio212902$17(Audio212902 audio212902, AudioItem audioitem) {
		this.audio = audio212902;
		this.item = audioitem;
	}
	
	final Audio212902 audio;

	final AudioItem item;

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// Removes dialog 3 and clears the old fields before the new values are applied.
		audio.removeDialog(3);
		Audio212902.clearTrackInfo(audio);
		// Title and description always come from the item. Only album, artist and year come from
		// trackInfo, and a null trackInfo gives empty strings instead of nulls.
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackAlbum = trackInfo.album;
		    audio.trackArtist = trackInfo.artist;
		    audio.trackYear = trackInfo.year;
		}
		else {
			audio.trackAlbum = "";
		    audio.trackArtist = "";
		    audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackDescription = item.description;
		Audio212902.applyTrackFields(audio);
		// Marked ready before dialog 2 is shown.
		audio.trackInfoReady = true;
		Audio212902.resetTrackState(audio);
		audio.showDialog(2);
	}
}

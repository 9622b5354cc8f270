package com.mivorio.dev626263.app689520;

final class Audio212902$18
 implements Runnable {

	Audio212902$18(Audio212902 audio212902, AudioItem audioitem) {
		this.audio = audio212902;
		this.item = audioitem;
	}
	
	final Audio212902 audio;

	final AudioItem item;

	@Override
	public final void run() {
		// Fallback with no track info: only the item's title and description are filled in. The
		// other fields are blank, never null.
		audio.removeDialog(3);
		Audio212902.clearTrackInfo(audio);
		Audio212902.resetTrackState(audio);
		audio.trackTitle = item.title;
		audio.trackAlbum = "";
		audio.trackArtist = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackDescription = item.description;
		Audio212902.applyTrackFields(audio);
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
	
}

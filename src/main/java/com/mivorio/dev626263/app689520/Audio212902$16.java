package com.mivorio.dev626263.app689520;

final class Audio212902$16
implements MetadataFetchTask.ProgressListener {

	Audio212902$16(Audio212902 audio212902, AudioItem audioitem) {
		this.audio = audio212902;
		this.item = audioitem;
	}
	
	final Audio212902 audio;

	final AudioItem item;

	@Override
	public final void onComplete(ListenerStats listenerstats) {
		// Forwards every stats update for this item to the activity.
		Audio212902.updateListenerStats(audio, item, listenerstats);
	}

	@Override
	public final void onProgress(String s, int i) {
	    // Only codes -3 and -1 store the message. Other error codes are ignored.
	    if (i == -3 || i == -1)
	    	audio.metadataError = s;
	}
}

package com.mivorio.dev626263.app689520;

/**
 * Passes fetch progress for one item back to the outer activity.
 */
final class Audio212906$16 implements MetadataFetchTask.ProgressListener {
	final Audio212906 outer;
	final AudioItem item;

	Audio212906$16(Audio212906 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onComplete(ListenerStats stats) {
		Audio212906.updateListenerStats(outer, item, stats);
	}

	@Override
	public final void onProgress(String msg, int statusCode) {
		// Only these two codes store the message; all other errors are ignored.
		if (statusCode == -3
			|| statusCode == -1) {
			outer.metadataMessage = msg;
		}
	}
}

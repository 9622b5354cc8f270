package com.mivorio.dev626263.app689520;

/**
 * Shows the info dialog with only title and details known; the other fields are blanked.
 */
final class Audio212906$18 implements Runnable {
	final Audio212906 outer;
	final AudioItem item;

	Audio212906$18(Audio212906 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same steps as the null branch of Audio212906$17, apart from the order of the resetTrackState
		// call.
		outer.removeDialog(3);
		Audio212906.clearTrackInfo(outer);
		Audio212906.resetTrackState(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDetails = item.description;
		Audio212906.applyTrackFields(outer);
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}

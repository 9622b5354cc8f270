package com.mivorio.dev626263.app689520;

/** Handler to display local track metadata. */
final class Audio212910$18 implements Runnable {

	final Audio212910 outer;
	final AudioItem item;

	/**
	 * This is the local-track case: no metadata lookup is made, so artist, album and genre are
	 * always empty strings.
	 */
	Audio212910$18(Audio212910 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss dialog 3 and display current track metadata.
		outer.removeDialog(3);

		Audio212910.clearTrackInfo(outer);

		Audio212910.resetTrackState(outer);

		// Set text for controls.
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";

		outer.infoComment = "";

		// Get description.
		outer.infoDescription = item.description;

		Audio212910.applyTrackFields(outer);

		// The flag is set after the info fields are filled and before dialog 2 is shown.
		outer.trackInfoAvailable = true;

		outer.showDialog(2);
	}
}

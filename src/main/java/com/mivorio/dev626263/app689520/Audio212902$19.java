package com.mivorio.dev626263.app689520;

import android.widget.Toast;

final class Audio212902$19
 implements Runnable {

	Audio212902$19(Audio212902 audio212902) {
		this.audio = audio212902;
	}
	
	final Audio212902 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}

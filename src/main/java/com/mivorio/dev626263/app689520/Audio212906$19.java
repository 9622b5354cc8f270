package com.mivorio.dev626263.app689520;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast instead of the info dialog.
 */
final class Audio212906$19 implements Runnable {
	final Audio212906 outer;

	Audio212906$19(Audio212906 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

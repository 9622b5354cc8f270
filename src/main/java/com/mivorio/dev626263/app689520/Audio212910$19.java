package com.mivorio.dev626263.app689520;

import android.widget.Toast;

final class Audio212910$19 implements Runnable {
	
	final Audio212910 outer;

    Audio212910$19(Audio212910 outer) {
    	
    	super();
		this.outer = outer;
	}

	@Override
	public final void run() {
        // On failure, dialog 3 is removed before the long toast is shown.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

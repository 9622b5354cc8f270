package com.mivorio.dev626263.app689520;

/**
 * Keeps the outer instance and the item that this fetch was started for.
 */
final class Audio212910$16 implements MetadataFetchTask.ProgressListener {
	
	final Audio212910 outer;
	
		final AudioItem item;

    Audio212910$16(Audio212910 outer, 
		final AudioItem item) {
    	
    	super();
		this.outer = outer;
		
		
		this.item = item;
	}

	@Override
	public final void onComplete(final ListenerStats stats) {
        Audio212910.updateListenerStats(outer, item, stats);
    }

	@Override
    public final void onProgress(final String message, final int code) {
        // Only codes -3 and -1 keep the message.
        if (code == -3 || code == -1) {
            // Any other code leaves the previous status message in place.
            outer.statusMessage = message;
        }
    }
}

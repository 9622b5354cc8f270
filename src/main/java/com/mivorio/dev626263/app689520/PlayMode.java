/*
 * A plain two-constant enum with no fields or behaviour.
 */
package com.mivorio.dev626263.app689520;

/** How an episode is played by default: streamed, or downloaded first and then played. */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}

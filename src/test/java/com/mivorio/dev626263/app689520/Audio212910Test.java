/*
 * Inherits every test from AudioInfoPageTest; it differs from Audio212906Test only in its page
 * class and the first string.
 */
package com.mivorio.dev626263.app689520;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An audio page with track info, through the jobs every audio page offers and the track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio212910Test extends AudioInfoPageTest<Audio212910> {
    public Audio212910Test() {
        super(Audio212910.class, "Audio Four", "Genre", "Ambient");
    }
}

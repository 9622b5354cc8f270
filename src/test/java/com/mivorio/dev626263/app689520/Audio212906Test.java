/*
 * Inherits every test from AudioInfoPageTest; it passes the same last two strings as
 * Audio212910Test, with its own page class and title.
 */
package com.mivorio.dev626263.app689520;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An audio page with track info, through the jobs every audio page offers and the track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio212906Test extends AudioInfoPageTest<Audio212906> {
    public Audio212906Test() {
        super(Audio212906.class, "Audio Three", "Genre", "Ambient");
    }
}

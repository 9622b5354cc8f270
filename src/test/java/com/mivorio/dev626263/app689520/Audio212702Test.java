/*
 * All tests come from AudioPageTest; this class supplies only the page class and the text "Audio"
 * it is checked with.
 */
package com.mivorio.dev626263.app689520;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first audio page, without track info, through the jobs every audio page offers. */
@RunWith(RobolectricTestRunner.class)
public class Audio212702Test extends AudioPageTest<Audio212702> {
    public Audio212702Test() {
        super(Audio212702.class, "Audio");
    }
}

/*
 * Tests are inherited from AudioInfoPageTest; only the constructor's page class and three strings
 * differ between these page tests.
 */
package com.mivorio.dev626263.app689520;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An audio page with track info, through the jobs every audio page offers and the track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio212902Test extends AudioInfoPageTest<Audio212902> {
    public Audio212902Test() {
        super(Audio212902.class, "Audio Two", "Year", "2026");
    }
}

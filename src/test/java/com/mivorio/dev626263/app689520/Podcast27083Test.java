/*
 * Runs the shared podcast page checks on Podcast27083 and its episode screen, reading its
 * lastBadUri and trackInfoTask fields.
 */
package com.mivorio.dev626263.app689520;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The third podcast page and its episode screen, through the jobs every podcast page offers. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27083Test extends PodcastPageTest<Podcast27083, Podcast27083_Episode> {
    public Podcast27083Test() {
        super(Podcast27083.class, Podcast27083_Episode.class, "Podcast Three");
    }

    @Override
    String lastBadUri(final Podcast27083 list) {
        return list.lastBadUri;
    }

    @Override
    Object trackInfoTask(final Podcast27083 list) {
        return list.trackInfoTask;
    }

    /**
     * Only the tests that add this method run the spinner check; Podcast27081Test does not.
     */
    @Test
    public void trackInfoSpinnerWithoutAnItemSaysItCantGetTheInfo() throws Exception {
        this.assertSpinnerWithoutAnItemSaysItCantGetTheInfo();
    }
}

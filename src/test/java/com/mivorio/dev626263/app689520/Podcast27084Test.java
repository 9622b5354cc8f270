/*
 * Runs the shared podcast page checks on Podcast27084 and its episode screen, reading its
 * lastBadUri and trackInfoTask fields.
 */
package com.mivorio.dev626263.app689520;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fourth podcast page and its episode screen, through the jobs every podcast page offers. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27084Test extends PodcastPageTest<Podcast27084, Podcast27084_Episode> {
    public Podcast27084Test() {
        super(Podcast27084.class, Podcast27084_Episode.class, "Podcast Four");
    }

    @Override
    String lastBadUri(final Podcast27084 list) {
        return list.lastBadUri;
    }

    @Override
    Object trackInfoTask(final Podcast27084 list) {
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

/*
 * Runs the shared podcast page checks on Podcast27082 and its episode screen, reading its
 * lastBadUri and trackInfoTask fields.
 */
package com.mivorio.dev626263.app689520;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The second podcast page and its episode screen, through the jobs every podcast page offers. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27082Test extends PodcastPageTest<Podcast27082, Podcast27082_Episode> {
    public Podcast27082Test() {
        super(Podcast27082.class, Podcast27082_Episode.class, "Podcast Two");
    }

    @Override
    String lastBadUri(final Podcast27082 list) {
        return list.lastBadUri;
    }

    @Override
    Object trackInfoTask(final Podcast27082 list) {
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

/*
 * Runs the shared podcast page checks on Podcast27081 and its episode screen, reading its own
 * lastBadUri and pendingTask fields.
 */
package com.mivorio.dev626263.app689520;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher and its episode screen, through the jobs every podcast page offers. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27081Test extends PodcastPageTest<Podcast27081, Podcast27081_Episode> {
    public Podcast27081Test() {
        super(Podcast27081.class, Podcast27081_Episode.class, "Podcast");
    }

    @Override
    String lastBadUri(final Podcast27081 list) {
        return list.lastBadUri;
    }

    /**
     * This page keeps its pending request in pendingTask, while the other podcast pages use
     * trackInfoTask.
     */
    @Override
    Object trackInfoTask(final Podcast27081 list) {
        return list.pendingTask;
    }
}

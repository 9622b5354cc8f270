/*
 * Checks that the podcast preferences screen opens under a "Preferences" action bar with Up shown,
 * and that the DEFAULT_PLAY_MODE list keeps its summary and PodcastPreferences.getDefaultPlayMode
 * in step with the chosen value.
 */
package com.mivorio.dev626263.app689520;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void choosingAPlayModeChangesSummaryAndDefault() {
        final PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Runs the work posted during setup, so the fragment and its preferences exist before the
        // lookup below.
        ShadowLooper.idleMainLooper();
        final ActionBar bar = activity.getSupportActionBar();
        assertEquals("Preferences", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        final PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        final ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        // Before any choice, the list's summary and the static reader both give Stream.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // A new value takes effect at once, with no recreation: the summary shows the DOWNLOAD
        // entry's label and getDefaultPlayMode returns DOWNLOAD.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}

package com.mivorio.dev626263.app689520;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The podcast page and its episode screen, as a user runs them, against the stubs/ server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27081Test {
    private Host host;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.host = new Host();
    }

    private Podcast27081 startList() throws InterruptedException {
        final Podcast27081 list = Robolectric.buildActivity(Podcast27081.class).setup().get();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        assertTrue(this.host.run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 6, 10000));
        return list;
    }

    private static String text(final View root, final int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheFeedsEpisodesAndTheOtherTracks() throws Exception {
        final Podcast27081 list = this.startList();
        assertEquals("Podcast", list.getSupportActionBar().getTitle().toString());
        final EpisodeAdapter adapter = (EpisodeAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        assertEquals("Episode 3: Quiet Endings", adapter.getItem(0).title);
        assertEquals("Live", adapter.getItem(5).title);
    }

    @Test
    public void rowOpensTheEpisodeScreenWhichPlaysPausesAndSeeks() throws Exception {
        final Podcast27081_Episode episode = this.openEpisode(this.startList(), 1);
        final View root = episode.getWindow().getDecorView();
        assertEquals("Episode 2: Pauses", text(root, R.id.title_text));
        assertEquals("2 of 6", text(root, R.id.track_text));
        assertEquals("0:01", text(root, R.id.time_total));
        root.findViewById(R.id.play).performClick();
        final AudioService player = this.host.get(AudioService.class);
        assertTrue(this.host.run(player::isPlaying, 5000));
        assertEquals("http://127.0.0.1:8626/episode2.mp3", player.getCurrentItem().url);
        root.findViewById(R.id.pause).performClick();
        assertTrue(this.host.run(player::isPaused, 5000));
        final SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        this.host.run(() -> false, 100);
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(root, R.id.time_current));
    }

    // Taps the row, which opens the episode screen through the ad gate.
    private Podcast27081_Episode openEpisode(final Podcast27081 list, final int index) throws InterruptedException {
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        recycler.findViewHolderForAdapterPosition(index).itemView.performClick();
        final Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(index, opened.getIntExtra("TRACK_INDEX", -1));
        final Podcast27081_Episode episode = Robolectric.buildActivity(Podcast27081_Episode.class, opened).setup().get();
        this.host.run(() -> false, 300);
        return episode;
    }

    @Test
    public void episodeScreenDownloadsCancelsAndDeletes() throws Exception {
        final Podcast27081_Episode episode = this.openEpisode(this.startList(), 0);
        final View root = episode.getWindow().getDecorView();
        final AudioCacheService cache = this.host.get(AudioCacheService.class);
        final String url = "http://127.0.0.1:8626/episode3.mp3";
        shadowOf(episode).clickMenuItem(R.id.download);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        assertTrue(this.host.run(() -> cache.getStatus(url) == CacheItem.CacheStatus.CANCELLED, 5000));
        assertEquals("Download cancelled", text(root, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.download);
        assertTrue(this.host.run(() -> "Downloaded".equals(text(root, R.id.status_text)), 5000));
        assertTrue(cache.isDownloaded(url));
        shadowOf(episode).clickMenuItem(R.id.delete);
        assertTrue(this.host.run(() -> "Deleted".equals(text(root, R.id.status_text)), 5000));
        assertEquals(CacheItem.CacheStatus.NONE, cache.getStatus(url));
    }
}

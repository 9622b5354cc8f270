package com.mivorio.dev626263.app689520;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The fourth podcast page and its episode screen, as a user runs them, against the stubs/ server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27084Test extends PodcastPageTest {
    private Podcast27084 startList() throws InterruptedException {
        return this.startList(Podcast27084.class, 6);
    }

    private ActivityController<Podcast27084_Episode> openEpisode(final Podcast27084 list, final int index) throws InterruptedException {
        return this.openEpisode(list, Podcast27084_Episode.class, index);
    }

    @Test
    public void drawerOpensThePageWhichListsTheFeedsEpisodesAndTheOtherTracks() throws Exception {
        final Podcast27081 launcher = this.startList(Podcast27081.class, 6);
        final ListView drawer = (ListView) launcher.findViewById(R.id.drawer_list);
        int position = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Podcast Four".equals(drawer.getAdapter().getItem(i))) {
                position = i;
            }
        }
        drawer.performItemClick(null, position, position);
        final Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast27084.class.getName(), opened.getComponent().getClassName());

        final Podcast27084 list = this.open(Podcast27084.class, opened).get();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        assertTrue(this.host.run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 6, 10000));
        assertEquals("Podcast Four", list.getSupportActionBar().getTitle().toString());
        final EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
        assertEquals("Episode 3: Quiet Endings", adapter.getItem(0).title);
        assertEquals("Bonus: One Second", adapter.getItem(3).title);
        assertEquals("Live", adapter.getItem(5).title);
    }

    @Test
    public void rowOpensTheEpisodeScreenWhichPlaysPausesAndSeeks() throws Exception {
        final ActivityController<Podcast27084_Episode> controller = this.openEpisode(this.startList(), 1);
        final Podcast27084_Episode episode = controller.get();
        final View root = episode.getWindow().getDecorView();
        assertEquals("Episode 2: Pauses", text(root, R.id.title_text));
        assertEquals("2 of 6", text(root, R.id.track_text));
        assertTrue(text(root, R.id.date_text).startsWith("Dec 2"));
        assertEquals("The second silent episode.", text(root, R.id.description_text));
        assertEquals("0:01", text(root, R.id.time_total));
        root.findViewById(R.id.play).performClick();
        final AudioService player = this.host.get(AudioService.class);
        assertTrue(this.host.run(player::isPlaying, 5000));
        assertEquals("http://127.0.0.1:8626/episode2.mp3?slow", player.getCurrentItem().url);
        root.findViewById(R.id.pause).performClick();
        assertTrue(this.host.run(player::isPaused, 5000));
        final SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        this.host.run(() -> false, 100);
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(root, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        this.host.run(() -> false, 100);
        assertEquals(0, player.getCurrentPosition());
        shadowOf(episode).clickMenuItem(R.id.share);
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Episode 2: Pauses"));
        // The screen shows another track; go to current track comes back to the playing one.
        controller.newIntent(new Intent(episode, Podcast27084_Episode.class).putExtra("TRACK_INDEX", 0));
        assertEquals("Episode 3: Quiet Endings", text(root, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2: Pauses", text(root, R.id.title_text));
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void episodeScreenDownloadsCancelsAndDeletes() throws Exception {
        // The server sends this episode slowly, so a download of it is under way for a while.
        final Podcast27084_Episode episode = this.openEpisode(this.startList(), 1).get();
        final View root = episode.getWindow().getDecorView();
        final AudioCacheService cache = this.host.get(AudioCacheService.class);
        final String url = "http://127.0.0.1:8626/episode2.mp3?slow";
        shadowOf(episode).clickMenuItem(R.id.download);
        assertTrue(this.host.run(() -> text(root, R.id.status_text).startsWith("Downloading"), 5000));
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        assertTrue(this.host.run(() -> cache.getStatus(url) == CacheItem.CacheStatus.CANCELLED, 5000));
        assertEquals("Download cancelled", text(root, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.download);
        assertTrue(this.host.run(() -> "Downloaded".equals(text(root, R.id.status_text)), 10000));
        assertTrue(cache.isDownloaded(url));
        // A long press on the play button offers the delete.
        final ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        root.findViewById(R.id.play).createContextMenu(menu);
        choose(episode, menu, "Delete download");
        assertTrue(this.host.run(() -> "Deleted".equals(text(root, R.id.status_text)), 5000));
        assertEquals(CacheItem.CacheStatus.NONE, cache.getStatus(url));
    }

    @Test
    public void downloadThenPlayPlaysTheEpisodeFromTheCache() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        final Podcast27084_Episode episode = this.openEpisode(this.startList(), 2).get();
        episode.getWindow().getDecorView().findViewById(R.id.play).performClick();
        final AudioService player = this.host.get(AudioService.class);
        assertTrue(this.host.run(() -> player.isPlaying() && player.isFromCache(), 10000));
        assertEquals("http://127.0.0.1:8626/episode1.mp3", player.getCurrentItem().url);
    }

    @Test
    public void controlBarPlaysPausesStopsAndMovesThroughThePlaylist() throws Exception {
        final Podcast27084 list = this.startList();
        final AudioService player = this.host.get(AudioService.class);
        list.findViewById(R.id.next).performClick();
        assertTrue(this.host.run(() -> player.isPlaying() && player.currentIndex == 0, 5000));
        list.findViewById(R.id.next).performClick();
        assertTrue(this.host.run(() -> player.isPlaying() && player.currentIndex == 1, 5000));
        list.findViewById(R.id.prev).performClick();
        assertTrue(this.host.run(() -> player.isPlaying() && player.currentIndex == 0, 5000));
        list.findViewById(R.id.pause).performClick();
        assertTrue(this.host.run(player::isPaused, 5000));
        list.findViewById(R.id.play).performClick();
        assertTrue(this.host.run(player::isPlaying, 5000));
        list.findViewById(R.id.stop).performClick();
        assertTrue(this.host.run(player::isStopped, 5000));
    }

    @Test
    public void rowMenuStreamsPausesRewindsStopsPlaysAndShares() throws Exception {
        final Podcast27084 list = this.startList();
        final AudioService player = this.host.get(AudioService.class);
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), titles(rowMenu(list, 0)));
        // The row follows the player as its broadcasts arrive.
        choose(list, rowMenu(list, 0), "Stream");
        assertTrue(this.host.run(() -> "Streaming".equals(text(row(list, 0), R.id.row_status)), 5000));
        assertTrue(titles(rowMenu(list, 0)).containsAll(Arrays.asList("Pause", "Stop")));
        choose(list, rowMenu(list, 0), "Pause");
        assertTrue(this.host.run(() -> "Paused".equals(text(row(list, 0), R.id.row_status)), 5000));
        player.seekTo(20000);
        this.host.run(() -> false, 100);
        assertTrue(player.getCurrentPosition() >= 20000);
        choose(list, rowMenu(list, 0), "Rewind");
        this.host.run(() -> false, 100);
        assertTrue(player.getCurrentPosition() < 20000);
        choose(list, rowMenu(list, 0), "Stop");
        assertTrue(this.host.run(() -> player.isStopped() && text(row(list, 0), R.id.row_status).isEmpty(), 5000));

        choose(list, rowMenu(list, 4), "Play");
        assertTrue(this.host.run(player::isPlaying, 5000));
        assertEquals("Silence", player.getCurrentItem().title);
        assertTrue(this.host.run(() -> "Playing".equals(text(row(list, 4), R.id.row_status)), 5000));
        choose(list, rowMenu(list, 0), "Share");
        assertTrue(shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Listening to Episode 3: Quiet Endings ("));
    }

    @Test
    public void rowMenuDownloadsCancelsDeletesAndDownloadsThenPlays() throws Exception {
        final Podcast27084 list = this.startList();
        final AudioService player = this.host.get(AudioService.class);
        final AudioCacheService cache = this.host.get(AudioCacheService.class);
        final String slow = "http://127.0.0.1:8626/episode2.mp3?slow";
        choose(list, rowMenu(list, 1), "Download");
        assertTrue(this.host.run(() -> cache.getStatus(slow) == CacheItem.CacheStatus.DOWNLOADING, 5000));
        choose(list, rowMenu(list, 1), "Cancel download");
        assertTrue(this.host.run(() -> cache.getStatus(slow) == CacheItem.CacheStatus.CANCELLED, 5000));

        choose(list, rowMenu(list, 2), "Download");
        assertTrue(this.host.run(() -> "Downloaded".equals(text(row(list, 2), R.id.row_status)), 5000));
        assertTrue(cache.isDownloaded("http://127.0.0.1:8626/episode1.mp3"));
        choose(list, rowMenu(list, 2), "Delete download");
        assertTrue(this.host.run(() -> !cache.isDownloaded("http://127.0.0.1:8626/episode1.mp3"), 5000));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

        // The player is told to play the episode once it is downloaded.
        choose(list, rowMenu(list, 0), "Download and play");
        assertTrue(this.host.run(player::isPlaying, 10000));
        assertEquals("http://127.0.0.1:8626/episode3.mp3", player.getCurrentItem().url);
        assertTrue(cache.isDownloaded("http://127.0.0.1:8626/episode3.mp3"));
    }

    @Test
    public void optionsMenuRefreshesRepeatsSharesAndGoesToTheCurrentTrack() throws Exception {
        final ActivityController<Podcast27084> controller = this.open(Podcast27084.class, null);
        final Podcast27084 list = controller.get();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        assertTrue(this.host.run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 6, 10000));
        final MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
        list.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        assertTrue(this.host.run(() -> refresh.getActionView() == null, 10000));
        assertEquals(6, recycler.getAdapter().getItemCount());

        // The repeat items show no toast, and the shuffle items none at all.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(shadowOf(list).getOptionsMenu().findItem(R.id.shuffle_mode_on).isVisible());
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        final AudioService player = this.host.get(AudioService.class);
        choose(list, rowMenu(list, 4), "Play");
        assertTrue(this.host.run(player::isPlaying, 5000));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.share);
        assertTrue(shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Silence"));
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        final Intent gone = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast27084_Episode.class.getName(), gone.getComponent().getClassName());
        assertEquals(4, gone.getIntExtra("TRACK_INDEX", -1));

        // Leaving and coming back keeps the playlist, the playing track and its position.
        player.seekTo(20000);
        controller.pause().stop();
        this.host.run(() -> false, 300);
        controller.restart().start().resume();
        this.host.run(() -> false, 300);
        assertEquals(6, recycler.getAdapter().getItemCount());
        assertTrue(player.isPlaying());
        assertEquals("Silence", player.getCurrentItem().title);
        assertTrue(player.getCurrentPosition() >= 20000);
        shadowOf(list).clickMenuItem(R.id.stop);
        assertTrue(this.host.run(player::isStopped, 5000));
    }

    @Test
    public void trackInfoShowsTheLiveStreamsListenerCounts() throws Exception {
        final Podcast27084 list = this.startList();
        trackInfo(list, 5);
        assertTrue(this.host.run(() -> list.showingTrackInfo, 5000));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live\n\nMivorio Live", text(list.trackInfoView, R.id.title_text));
        final String stats = text(list.trackInfoView, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Stream is online\nListeners: "));
        assertTrue(stats, stats.endsWith("\nMax listeners: 32\nBitrate: 128 kbps"));
        assertEquals("The live stream", text(list.trackInfoView, R.id.description_text));
        assertNull(list.lastBadHtml);
    }

    @Test
    public void trackInfoKeepsAStatusPageThatCantBeHadAndDoesNotAskAgain() throws Exception {
        final Podcast27084 list = this.startList();
        // A stream whose server has no status page to give.
        final String url = "http://127.0.0.1:1/stream";
        ((EpisodeAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(5).url = url;
        trackInfo(list, 5);
        assertNotNull(list.trackInfoTask);
        assertTrue(this.host.run(() -> list.showingTrackInfo, 5000));
        assertEquals(url, list.lastBadHtml);
        assertEquals("Live", text(list.trackInfoView, R.id.title_text));
        assertEquals(View.GONE, list.trackInfoView.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(this.host.run(() -> !list.showingTrackInfo, 1000));

        // The next request shows the info without asking the server.
        trackInfo(list, 5);
        assertNull(list.trackInfoTask);
        assertTrue(this.host.run(() -> list.showingTrackInfo, 5000));
        assertEquals("Live", text(list.trackInfoView, R.id.title_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsOrItsTitleWhenItCantBeOpened() throws Exception {
        final Podcast27084 list = this.startList();
        trackInfo(list, 4);
        assertNotNull(list.trackInfoTask);
        assertTrue(this.host.run(() -> list.showingTrackInfo, 5000));
        // The silent track has no tags, so its title and description stand alone.
        assertEquals("Silence", text(list.trackInfoView, R.id.title_text));
        assertEquals(View.GONE, list.trackInfoView.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A short silent track in the app", text(list.trackInfoView, R.id.description_text));
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(this.host.run(() -> !list.showingTrackInfo, 1000));

        ((EpisodeAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(4).url = "missing.wav";
        trackInfo(list, 4);
        assertNull(list.trackInfoTask);
        assertTrue(this.host.run(() -> list.showingTrackInfo, 5000));
        assertEquals("Silence", text(list.trackInfoView, R.id.title_text));
        assertEquals("A short silent track in the app", text(list.trackInfoView, R.id.description_text));
    }
}

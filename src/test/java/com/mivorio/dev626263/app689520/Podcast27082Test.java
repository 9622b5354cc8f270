package com.mivorio.dev626263.app689520;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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

/** The second podcast page and its episode screen, as a user runs them, against the stubs/ server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27082Test extends PodcastPageTest {
    private Podcast27082 startList() throws InterruptedException {
        return this.startList(Podcast27082.class, 6);
    }

    private ActivityController<Podcast27082_Episode> openEpisode(final Podcast27082 list, final int index) throws InterruptedException {
        return this.openEpisode(list, Podcast27082_Episode.class, index);
    }

    @Test
    public void drawerListsThePageWhichShowsTheFeedsEpisodesAndTheOtherTracks() throws Exception {
        final Podcast27081 launcher = this.startList(Podcast27081.class, 6);
        final ListView drawer = (ListView) launcher.findViewById(R.id.drawer_list);
        assertEquals("Podcast Two", drawer.getAdapter().getItem(1));
        shadowOf(drawer).performItemClick(1);
        assertEquals(Podcast27082.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        final Podcast27082 list = this.startList();
        assertEquals("Podcast Two", list.getSupportActionBar().getTitle().toString());
        final EpisodeAdapter adapter = (EpisodeAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        assertEquals("Episode 3: Quiet Endings", adapter.getItem(0).title);
        assertEquals("Live", adapter.getItem(5).title);
    }

    @Test
    public void rowOpensTheEpisodeScreenWhichPlaysPausesAndSeeks() throws Exception {
        final ActivityController<Podcast27082_Episode> controller = this.openEpisode(this.startList(), 1);
        final Podcast27082_Episode episode = controller.get();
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
        controller.newIntent(new Intent(episode, Podcast27082_Episode.class).putExtra("TRACK_INDEX", 0));
        assertEquals("Episode 3: Quiet Endings", text(root, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2: Pauses", text(root, R.id.title_text));
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void episodeScreenDownloadsCancelsAndDeletes() throws Exception {
        // The server sends this episode slowly, so a download of it is under way for a while.
        final Podcast27082_Episode episode = this.openEpisode(this.startList(), 1).get();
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
        // A long press on the controls offers the delete.
        final ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        root.findViewById(R.id.buttons).createContextMenu(menu);
        choose(episode, menu, "Delete download");
        assertTrue(this.host.run(() -> "Deleted".equals(text(root, R.id.status_text)), 5000));
        assertEquals(CacheItem.CacheStatus.NONE, cache.getStatus(url));
    }

    @Test
    public void downloadThenPlayPlaysTheEpisodeFromTheCache() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        final Podcast27082_Episode episode = this.openEpisode(this.startList(), 2).get();
        episode.getWindow().getDecorView().findViewById(R.id.play).performClick();
        final AudioService player = this.host.get(AudioService.class);
        assertTrue(this.host.run(() -> player.isPlaying() && player.isFromCache(), 10000));
        assertEquals("http://127.0.0.1:8626/episode1.mp3", player.getCurrentItem().url);
    }

    @Test
    public void controlBarPlaysPausesStopsAndMovesThroughThePlaylist() throws Exception {
        final Podcast27082 list = this.startList();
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
    public void rowMenuOffersWhatTheItemsStateAllows() throws Exception {
        final Podcast27082 list = this.startList();
        final AudioService player = this.host.get(AudioService.class);
        final AudioCacheService cache = this.host.get(AudioCacheService.class);
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), titles(rowMenu(list, 0)));
        // The row follows the player as its broadcasts arrive.
        choose(list, rowMenu(list, 0), "Stream");
        assertTrue(this.host.run(() -> "Streaming".equals(text(row(list, 0), R.id.row_status)), 5000));
        assertTrue(titles(rowMenu(list, 0)).containsAll(Arrays.asList("Pause", "Stop")));
        choose(list, rowMenu(list, 0), "Pause");
        assertTrue(this.host.run(() -> "Paused".equals(text(row(list, 0), R.id.row_status)), 5000));
        choose(list, rowMenu(list, 0), "Stop");
        assertTrue(this.host.run(() -> player.isStopped() && text(row(list, 0), R.id.row_status).isEmpty(), 5000));

        choose(list, rowMenu(list, 2), "Download and play");
        assertTrue(this.host.run(() -> player.isPlaying() && player.isFromCache(), 10000));
        assertEquals("http://127.0.0.1:8626/episode1.mp3", player.getCurrentItem().url);
        assertTrue(cache.isDownloaded("http://127.0.0.1:8626/episode1.mp3"));
        choose(list, rowMenu(list, 2), "Stop");
        assertTrue(this.host.run(player::isStopped, 5000));
        choose(list, rowMenu(list, 2), "Delete download");
        assertTrue(this.host.run(() -> !cache.isDownloaded("http://127.0.0.1:8626/episode1.mp3"), 5000));
        choose(list, rowMenu(list, 4), "Play");
        assertTrue(this.host.run(player::isPlaying, 5000));
        assertEquals("Silence", player.getCurrentItem().title);
    }

    @Test
    public void optionsMenuRefreshesRepeatsSharesAndGoesToTheCurrentTrack() throws Exception {
        final ActivityController<Podcast27082> controller = this.open(Podcast27082.class, null);
        final Podcast27082 list = controller.get();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        assertTrue(this.host.run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 6, 10000));
        final MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
        list.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        assertTrue(this.host.run(() -> refresh.getActionView() == null, 10000));
        assertEquals(6, recycler.getAdapter().getItemCount());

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
        assertEquals(4, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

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
    public void trackInfoShowsTheStreamsListenersAndRemembersAStatusPageThatCantBeHad() throws Exception {
        final Podcast27082 list = this.startList();
        trackInfo(list, 5);
        assertTrue(this.trackInfoShown());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live\n\nMivorio Live", text(dialog.getWindow().getDecorView(), R.id.title_text));
        final String stats = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Stream is online\nListeners: "));
        assertTrue(stats, stats.endsWith("Max listeners: 32\nBitrate: 128 kbps"));
        closeTrackInfo(list);

        // Nothing answers on this port, so its status page can't be fetched.
        final String badStream = "http://127.0.0.1:9/stream";
        ((EpisodeAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(5).url = badStream;
        trackInfo(list, 5);
        assertTrue(this.trackInfoShown());
        assertEquals(badStream, list.lastBadHtml);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo(list);
        // The next request shows the info without fetching.
        trackInfo(list, 5);
        assertNull(list.trackInfoTask);
        assertTrue(this.trackInfoShown());
    }

    @Test
    public void trackInfoOfFilesShowsWhatTheyHoldAndSaysWhenItCantBeHad() throws Exception {
        final Podcast27082 list = this.startList();
        // The stub's files hold no tags: the item's own title and description are shown.
        trackInfo(list, 3);
        assertTrue(this.trackInfoShown());
        assertEquals("Bonus: One Second", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals("A single remote file", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.description_text));
        closeTrackInfo(list);

        // An asset that can't be opened still shows the item.
        ((EpisodeAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(4).url = "missing.wav";
        trackInfo(list, 4);
        assertTrue(this.trackInfoShown());
        assertEquals("Silence", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        closeTrackInfo(list);

        // A progress dialog brought back with no item to ask about says so.
        list.showDialog(3);
        this.host.run(() -> false, 100);
        assertEquals(list.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}

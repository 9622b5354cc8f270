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
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Podcast27083 and its episode screen, as a user runs them, against the stubs/ server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27083Test extends PodcastPageTest {
    private static final String LINE = System.getProperty("line.separator");

    private Podcast27083 startList() throws InterruptedException {
        return this.startList(Podcast27083.class, 6);
    }

    private ActivityController<Podcast27083_Episode> openEpisode(final Podcast27083 list, final int index) throws InterruptedException {
        return this.openEpisode(list, Podcast27083_Episode.class, index);
    }

    private static AudioItem item(final Podcast27083 list, final int index) {
        return ((EpisodeAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    // The track info dialog (2) once it is up, else null.
    private static Dialog shownTrackInfo() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private static boolean isShown(final Dialog dialog, final int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void drawerListsThePageAndOpensItsEpisodesAndTracks() throws Exception {
        final Podcast27081 start = this.open(Podcast27081.class, null).get();
        final ListView drawer = (ListView) start.findViewById(R.id.drawer_list);
        int position = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Podcast Three".equals(drawer.getAdapter().getItem(i))) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        drawer.performItemClick(null, position, position);
        final Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(Podcast27083.class.getName(), opened.getComponent().getClassName());

        final Podcast27083 list = this.open(Podcast27083.class, opened).get();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        assertTrue(this.host.run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 6, 10000));
        assertEquals("Podcast Three", list.getSupportActionBar().getTitle().toString());
        assertEquals("Episode 3: Quiet Endings", item(list, 0).title);
        assertEquals("Episode 1: Silence", item(list, 2).title);
        assertEquals("Bonus: One Second", item(list, 3).title);
        assertEquals("Silence", item(list, 4).title);
        assertEquals("Live", item(list, 5).title);
        // Each row shows its item's cache status: none yet.
        assertEquals("", text(row(list, 0), R.id.row_status));
    }

    @Test
    public void rowOpensTheEpisodeScreenWhichPlaysPausesSeeksRewindsAndShares() throws Exception {
        final ActivityController<Podcast27083_Episode> controller = this.openEpisode(this.startList(), 1);
        final Podcast27083_Episode episode = controller.get();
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
        assertTrue(this.host.run(() -> "Streaming".equals(text(root, R.id.status_text)), 5000));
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
        assertEquals("0:00", text(root, R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.share);
        final String shared = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.startsWith("Listening to Episode 2: Pauses"));
        assertTrue(shared.endsWith("http://127.0.0.1:8626/episode2.mp3?slow"));
        // The screen shows another track; go to current track comes back to the one playing.
        controller.newIntent(new Intent(episode, Podcast27083_Episode.class).putExtra("TRACK_INDEX", 0));
        assertEquals("Episode 3: Quiet Endings", text(root, R.id.title_text));
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2: Pauses", text(root, R.id.title_text));
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void episodeScreenDownloadsCancelsAndDeletes() throws Exception {
        // The server sends this episode slowly, so a download of it is under way for a while.
        final Podcast27083_Episode episode = this.openEpisode(this.startList(), 1).get();
        final View root = episode.getWindow().getDecorView();
        final AudioCacheService cache = this.host.get(AudioCacheService.class);
        final String url = "http://127.0.0.1:8626/episode2.mp3?slow";
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());
        shadowOf(episode).clickMenuItem(R.id.download);
        assertTrue(this.host.run(() -> text(root, R.id.status_text).startsWith("Downloading"), 5000));
        assertEquals(View.VISIBLE, root.findViewById(R.id.download_progress).getVisibility());
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        assertTrue(this.host.run(() -> cache.getStatus(url) == CacheItem.CacheStatus.CANCELLED, 5000));
        assertEquals("Download cancelled", text(root, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.download);
        assertTrue(this.host.run(() -> "Downloaded".equals(text(root, R.id.status_text)), 10000));
        assertTrue(cache.isDownloaded(url));
        // A downloaded episode's delete is on the play button's long press.
        final ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        root.findViewById(R.id.play).createContextMenu(menu);
        choose(episode, menu, "Delete download");
        assertTrue(this.host.run(() -> "Deleted".equals(text(root, R.id.status_text)), 5000));
        assertEquals(CacheItem.CacheStatus.NONE, cache.getStatus(url));
    }

    @Test
    public void downloadThenPlayPlaysTheEpisodeOnceDownloaded() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        final Podcast27083_Episode episode = this.openEpisode(this.startList(), 2).get();
        episode.getWindow().getDecorView().findViewById(R.id.play).performClick();
        final AudioService player = this.host.get(AudioService.class);
        assertTrue(this.host.run(() -> player.isPlaying() && player.isFromCache(), 10000));
        assertEquals("http://127.0.0.1:8626/episode1.mp3", player.getCurrentItem().url);
    }

    @Test
    public void controlBarPlaysPausesStopsAndMovesThroughThePlaylistWithTheRowsFollowing() throws Exception {
        final Podcast27083 list = this.startList();
        final AudioService player = this.host.get(AudioService.class);
        list.findViewById(R.id.next).performClick();
        assertTrue(this.host.run(() -> player.isPlaying() && player.currentIndex == 0, 5000));
        assertTrue(this.host.run(() -> "Streaming".equals(text(row(list, 0), R.id.row_status)), 5000));
        list.findViewById(R.id.next).performClick();
        assertTrue(this.host.run(() -> player.isPlaying() && player.currentIndex == 1, 5000));
        list.findViewById(R.id.prev).performClick();
        assertTrue(this.host.run(() -> player.isPlaying() && player.currentIndex == 0, 5000));
        list.findViewById(R.id.pause).performClick();
        assertTrue(this.host.run(player::isPaused, 5000));
        assertTrue(this.host.run(() -> "Paused".equals(text(row(list, 0), R.id.row_status)), 5000));
        list.findViewById(R.id.play).performClick();
        assertTrue(this.host.run(player::isPlaying, 5000));
        list.findViewById(R.id.stop).performClick();
        assertTrue(this.host.run(() -> player.isStopped() && text(row(list, 0), R.id.row_status).isEmpty(), 5000));
    }

    @Test
    public void rowMenuStreamsPausesRewindsStopsPlaysAndShares() throws Exception {
        final Podcast27083 list = this.startList();
        final AudioService player = this.host.get(AudioService.class);
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), titles(rowMenu(list, 0)));
        choose(list, rowMenu(list, 0), "Stream");
        assertTrue(this.host.run(() -> "Streaming".equals(text(row(list, 0), R.id.row_status)), 5000));
        // Time passes in the episode.
        player.seekTo(20000);
        assertEquals(Arrays.asList("Download", "Pause", "Stop", "Rewind", "Share"), titles(rowMenu(list, 0)));
        choose(list, rowMenu(list, 0), "Rewind");
        assertTrue(player.getCurrentPosition() < 20000);
        choose(list, rowMenu(list, 0), "Pause");
        assertTrue(this.host.run(() -> "Paused".equals(text(row(list, 0), R.id.row_status)), 5000));
        choose(list, rowMenu(list, 0), "Stop");
        assertTrue(this.host.run(() -> player.isStopped() && text(row(list, 0), R.id.row_status).isEmpty(), 5000));

        choose(list, rowMenu(list, 4), "Play");
        assertTrue(this.host.run(() -> "Playing".equals(text(row(list, 4), R.id.row_status)), 5000));
        assertEquals("Silence", player.getCurrentItem().title);
        choose(list, rowMenu(list, 0), "Share");
        final String shared = shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.startsWith("Listening to Episode 3: Quiet Endings ("));
        assertTrue(shared.endsWith(") http://127.0.0.1:8626/episode3.mp3"));
    }

    @Test
    public void rowMenuDownloadsCancelsDeletesAndDownloadsThenPlays() throws Exception {
        final Podcast27083 list = this.startList();
        final AudioService player = this.host.get(AudioService.class);
        final AudioCacheService cache = this.host.get(AudioCacheService.class);
        final String slow = "http://127.0.0.1:8626/episode2.mp3?slow";
        choose(list, rowMenu(list, 1), "Download");
        assertTrue(this.host.run(() -> cache.getStatus(slow) == CacheItem.CacheStatus.DOWNLOADING, 5000));
        assertTrue(this.host.run(() -> "Downloading".equals(text(row(list, 1), R.id.row_status)), 5000));
        choose(list, rowMenu(list, 1), "Cancel download");
        assertTrue(this.host.run(() -> "Download cancelled".equals(text(row(list, 1), R.id.row_status)), 5000));

        choose(list, rowMenu(list, 2), "Download");
        assertTrue(this.host.run(() -> "Downloaded".equals(text(row(list, 2), R.id.row_status)), 5000));
        assertTrue(cache.isDownloaded("http://127.0.0.1:8626/episode1.mp3"));
        choose(list, rowMenu(list, 2), "Delete download");
        assertTrue(this.host.run(() -> !cache.isDownloaded("http://127.0.0.1:8626/episode1.mp3"), 5000));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

        // The player starts the episode once its download is done.
        choose(list, rowMenu(list, 0), "Download and play");
        assertTrue(this.host.run(player::isPlaying, 10000));
        assertTrue(cache.isDownloaded("http://127.0.0.1:8626/episode3.mp3"));
        assertEquals("http://127.0.0.1:8626/episode3.mp3", player.getCurrentItem().url);
    }

    @Test
    public void optionsMenuRefreshesRepeatsSharesStopsAndGoesToTheCurrentTrackWhichLeavingKeeps() throws Exception {
        final ActivityController<Podcast27083> controller = this.open(Podcast27083.class, null);
        final Podcast27083 list = controller.get();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        assertTrue(this.host.run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 6, 10000));
        final MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(this.host.run(() -> refresh.getActionView() == null, 10000));
        list.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        assertTrue(this.host.run(() -> refresh.getActionView() == null, 10000));
        assertEquals(6, recycler.getAdapter().getItemCount());

        // The repeat items show no toast.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertNull(ShadowToast.getLatestToast());
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The user opens the menu.
        list.onPrepareOptionsMenu(shadowOf(list).getOptionsMenu());
        assertFalse(shadowOf(list).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        final AudioService player = this.host.get(AudioService.class);
        choose(list, rowMenu(list, 4), "Play");
        assertTrue(this.host.run(player::isPlaying, 5000));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.share);
        assertEquals("Listening to Silence silence.wav", shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        list.onPrepareOptionsMenu(shadowOf(list).getOptionsMenu());
        assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        final Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast27083_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(4, episode.getIntExtra("TRACK_INDEX", -1));

        // Leaving and coming back keeps the playlist, the playing track and its position, and the
        // downloads.
        final AudioCacheService cache = this.host.get(AudioCacheService.class);
        choose(list, rowMenu(list, 2), "Download");
        assertTrue(this.host.run(() -> "Downloaded".equals(text(row(list, 2), R.id.row_status)), 5000));
        player.seekTo(20000);
        controller.pause().stop();
        this.host.run(() -> false, 300);
        controller.restart().start().resume();
        this.host.run(() -> false, 300);
        assertEquals(6, recycler.getAdapter().getItemCount());
        assertTrue(player.isPlaying());
        assertEquals("Silence", player.getCurrentItem().title);
        assertTrue(player.getCurrentPosition() >= 20000);
        assertTrue(this.host.run(() -> "Playing".equals(text(row(list, 4), R.id.row_status)), 5000));
        assertTrue(cache.isDownloaded("http://127.0.0.1:8626/episode1.mp3"));
        assertTrue(titles(rowMenu(list, 2)).contains("Delete download"));
        shadowOf(list).clickMenuItem(R.id.stop);
        assertTrue(this.host.run(player::isStopped, 5000));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsListenerStats() throws Exception {
        final Podcast27083 list = this.startList();
        trackInfo(list, 5);
        assertTrue(this.host.run(() -> shownTrackInfo() != null, 5000));
        final Dialog dialog = shownTrackInfo();
        assertEquals("Live" + LINE + LINE + "Mivorio Live", text(dialog.getWindow().getDecorView(), R.id.title_text));
        final String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats, stats.startsWith("Stream is online" + LINE + "Listeners: "));
        assertTrue(stats, stats.endsWith(LINE + "Max listeners: 32" + LINE + "Bitrate: 128 kbps"));
        assertEquals("The live stream", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertFalse(isShown(dialog, R.id.artist_text));
        assertNull(list.lastBadHtml);
    }

    @Test
    public void aStatusPageThatCannotBeHadIsNotAskedForAgain() throws Exception {
        final Podcast27083 list = this.startList();
        // Nothing answers on this port, so the stream's /7.html can't be fetched.
        final String url = "http://127.0.0.1:9/stream";
        item(list, 5).url = url;
        trackInfo(list, 5);
        assertTrue(this.host.run(() -> shownTrackInfo() != null, 5000));
        assertEquals("Live", ((TextView) shownTrackInfo().findViewById(R.id.title_text)).getText().toString());
        assertFalse(isShown(shownTrackInfo(), R.id.shoutcast_text));
        assertEquals(url, list.lastBadHtml);

        shownTrackInfo().dismiss();
        trackInfo(list, 5);
        // The info is shown without a fetch.
        assertNull(list.trackInfoTask);
        assertTrue(this.host.run(() -> shownTrackInfo() != null, 5000));
        assertEquals("Live", ((TextView) shownTrackInfo().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTagsTitleAndDescription() throws Exception {
        final Podcast27083 list = this.startList();
        trackInfo(list, 4);
        assertTrue(this.host.run(() -> shownTrackInfo() != null, 5000));
        final Dialog dialog = shownTrackInfo();
        assertEquals("Silence", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short silent track in the app", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // The track has no tags and no listener stats.
        assertFalse(isShown(dialog, R.id.artist_text));
        assertFalse(isShown(dialog, R.id.shoutcast_text));
        assertNull(list.trackInfoTask);
        assertNull(list.pendingTrackItem);
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        final Podcast27083 list = this.startList();
        item(list, 4).url = "missing.wav";
        trackInfo(list, 4);
        assertTrue(this.host.run(() -> shownTrackInfo() != null, 5000));
        final Dialog dialog = shownTrackInfo();
        assertEquals("Silence", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short silent track in the app", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertNull(list.pendingTrackItem);
    }

    @Test
    public void trackInfoProgressWithNoPendingItemSaysItCannotGetTheInfo() throws Exception {
        final Podcast27083 list = this.startList();
        list.showDialog(3);
        assertTrue(this.host.run(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(shownTrackInfo());
    }
}

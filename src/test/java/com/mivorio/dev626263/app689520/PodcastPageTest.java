/*
 * Checks the podcast pages, generic over a list page L and its episode page E. Each concrete test
 * passes the two classes and the title, and gives the two field reads the shared track info check
 * needs. startList waits for six items, reached by index: three feed episodes at 0 to 2, a remote
 * bonus file at 3, an asset at 4 and a stream at 5. The tests act through clicks, menus and direct
 * callback calls, then wait through host until the AudioService, the AudioCacheService, a row
 * status or a toast shows the expected state.
 */
package com.mivorio.dev626263.app689520;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs every podcast page offers, as a user runs them against the stubs/ server: its list, its
 * episode screen, the row and options menus, the control bar and the track info. Each page's test
 * runs them through that page's own code.
 */
abstract class PodcastPageTest<L extends Activity, E extends Activity> extends PageTest {
    /**
     * All three are set once by the subclass constructor.
     */
    private final Class<L> listPage;
    private final Class<E> episodePage;
    /**
     * Expected both as the drawer entry and as the list page's own title.
     */
    private final String title;

    PodcastPageTest(final Class<L> listPage, final Class<E> episodePage, final String title) {
        this.listPage = listPage;
        this.episodePage = episodePage;
        this.title = title;
    }

    // The stream status page the page won't ask for again.
    abstract String lastBadUri(L list);

    // The track info request under way, null when none is.
    abstract Object trackInfoTask(L list);

    // Opens the list page and waits until it shows the feed's three episodes and the other tracks.
    L startList() throws InterruptedException {
        final L list = this.open(this.listPage, null).get();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // The adapter can be missing until the feed has been read, so it is checked for null
        // before counting. The wait is up to 10 s.
        assertTrue(this.host.run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 6, 10000));
        return list;
    }

    // Taps the row, which opens the episode screen through the ad gate.
    ActivityController<E> openEpisode(final L list, final int index) throws InterruptedException {
        // Under Robolectric the click only records the started intent. The test then opens the
        // episode page with that same intent, so the page gets TRACK_INDEX just as the row sent
        // it.
        row(list, index).performClick();
        final Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(index, opened.getIntExtra("TRACK_INDEX", -1));
        final ActivityController<E> controller = this.open(this.episodePage, opened);
        // A condition that never holds turns host.run into a plain 300 ms wait, so work the new
        // screen started can go on before it is read.
        this.host.run(() -> false, 300);
        return controller;
    }

    // Asks for the track info of a row, as its (unadded) group-6 menu entry does.
    static void trackInfo(final Activity list, final int index) {
        // The row index is passed as the item id.
        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, index, 0, "Track info"));
    }

    static String status(final Activity list, final int index) {
        // Empty while the row's track is idle. Otherwise it holds words such as Streaming,
        // Playing, Paused or Downloading, as the tests below expect.
        return text(row(list, index), R.id.row_status);
    }

    @Test
    public void drawerOpensThePageWhichShowsTheFeedsEpisodesAndTheOtherTracks() throws Exception {
        // The drawer check opens its own page first; the list is then opened separately.
        this.assertDrawerOpens(this.listPage, this.title);
        final L list = this.startList();
        assertEquals(this.title, list.getTitle().toString());
        assertEquals("Episode 3: Quiet Endings", item(list, 0).title);
        assertEquals("Episode 1: Silence", item(list, 2).title);
        assertEquals("Bonus: One Second", item(list, 3).title);
        assertEquals("Silence", item(list, 4).title);
        assertEquals("Live", item(list, 5).title);
        // Nothing is playing yet, so the first row shows no status.
        assertEquals("", status(list, 0));
    }

    @Test
    public void rowOpensTheEpisodeScreenWhichPlaysPausesSeeksRewindsAndShares() throws Exception {
        final ActivityController<E> controller = this.openEpisode(this.startList(), 1);
        final E episode = controller.get();
        final View root = episode.getWindow().getDecorView();
        assertEquals("Episode 2: Pauses", text(root, R.id.title_text));
        // Index 1 is shown 1-based, out of the six tracks: "2 of 6".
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
        // Calls the seek bar's listener directly with fromUser true, as a drag would. 30000 is
        // taken as milliseconds and shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // A short wait, so the seek reaches the player before its position is read.
        this.host.run(() -> false, 100);
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(root, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        this.host.run(() -> false, 100);
        // Rewind from 30000 ms lands at 0.
        assertEquals(0, player.getCurrentPosition());
        shadowOf(episode).clickMenuItem(R.id.share);
        // Share starts an intent carrying the message in EXTRA_TEXT; only the start and end of the
        // text are checked.
        final String shared = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Listening to Episode 2: Pauses") && shared.endsWith("http://127.0.0.1:8626/episode2.mp3?slow"));
        // The list shows another track on the same screen; go to current track comes back.
        controller.newIntent(new Intent(episode, this.episodePage).putExtra("TRACK_INDEX", 0));
        assertEquals("Episode 3: Quiet Endings", text(root, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2: Pauses", text(root, R.id.title_text));
        // Another page's playlist moving on leaves the screen on its episode.
        final Activity audio = this.open(Audio212702.class, null).get();
        // Audio212702 is opened as a separate page; its three rows have the stream at index 2.
        assertTrue(this.host.run(() -> ((RecyclerView) audio.findViewById(R.id.recycler)).getAdapter().getItemCount() == 3, 10000));
        row(audio, 2).performClick();
        assertTrue(this.host.run(() -> player.isPlaying() && "Live".equals(player.getCurrentItem().title), 5000));
        assertEquals("Episode 2: Pauses", text(root, R.id.title_text));
        // Home in the action bar finishes the screen.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void episodeScreenPlaysAnAssetWhileItsCacheIsNotBound() throws Exception {
        final L list = this.startList();
        // Row 4 is the asset. The click only records the intent, and the screen is opened with it
        // after the bind has been blocked.
        row(list, 4).performClick();
        // The cache service does not answer the screen's bind.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.mivorio.dev626263.app689520.AudioCache.action.START");
        final E episode = this.open(this.episodePage, shadowOf(list).getNextStartedActivity()).get();
        episode.getWindow().getDecorView().findViewById(R.id.play).performClick();
        final AudioService player = this.host.get(AudioService.class);
        assertTrue(this.host.run(() -> player.isPlaying() && "Silence".equals(player.getCurrentItem().title), 5000));
    }

    @Test
    public void episodeScreenDownloadsCancelsAndDeletes() throws Exception {
        final L list = this.startList();
        // Another track plays meanwhile; the episode keeps its own resume position.
        final AudioService player = this.host.get(AudioService.class);
        // The asset plays through its row menu and moves to 20000 ms, so that position can be told
        // apart from the episode's own position of 30000 ms.
        choose(list, rowMenu(list, 4), "Play");
        assertTrue(this.host.run(player::isPlaying, 5000));
        player.seekTo(20000);
        // The server sends this episode slowly, so a download of it is under way for a while.
        final E episode = this.openEpisode(list, 1).get();
        final View root = episode.getWindow().getDecorView();
        final AudioCacheService cache = this.host.get(AudioCacheService.class);
        final String url = "http://127.0.0.1:8626/episode2.mp3?slow";
        // The episode's saved position is set in the cache before the download. It is checked
        // again after the download to show it was kept.
        cache.setPosition(url, 30000);
        // Download must be offered in the options menu before it is clicked.
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());
        shadowOf(episode).clickMenuItem(R.id.download);
        assertTrue(this.host.run(() -> text(root, R.id.status_text).startsWith("Downloading"), 5000));
        assertEquals(View.VISIBLE, root.findViewById(R.id.download_progress).getVisibility());
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        // Waits on the cache's own status, then checks that the screen's text followed it.
        assertTrue(this.host.run(() -> cache.getStatus(url) == CacheItem.CacheStatus.CANCELLED, 5000));
        assertEquals("Download cancelled", text(root, R.id.status_text));

        // A second download runs to the end; it gets up to 10 s because this url is served slowly.
        shadowOf(episode).clickMenuItem(R.id.download);
        assertTrue(this.host.run(() -> "Downloaded".equals(text(root, R.id.status_text)), 10000));
        assertTrue(cache.isDownloaded(url));
        assertEquals(30000, cache.getPosition(url));
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        assertTrue(this.host.run(() -> "Deleted".equals(text(root, R.id.status_text)), 5000));
        // After a delete the cache status goes back to NONE.
        assertEquals(CacheItem.CacheStatus.NONE, cache.getStatus(url));
    }

    @Test
    public void downloadThenPlayPlaysTheEpisodeFromTheCache() throws Exception {
        // commit() writes the preference at once, so the screen opened next reads DOWNLOAD as its
        // play mode. Play then fetches the episode first and the player plays it from the cache.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        final E episode = this.openEpisode(this.startList(), 2).get();
        episode.getWindow().getDecorView().findViewById(R.id.play).performClick();
        final AudioService player = this.host.get(AudioService.class);
        assertTrue(this.host.run(() -> player.isPlaying() && player.isFromCache(), 10000));
        assertEquals("http://127.0.0.1:8626/episode1.mp3", player.getCurrentItem().url);
    }

    @Test
    public void controlBarPlaysPausesStopsAndMovesThroughThePlaylistWithTheRowsFollowing() throws Exception {
        final L list = this.startList();
        final AudioService player = this.host.get(AudioService.class);
        list.findViewById(R.id.next).performClick();
        // With nothing playing, next starts index 0. That row is remote and not cached, so it
        // shows Streaming.
        assertTrue(this.host.run(() -> player.isPlaying() && player.currentIndex == 0 && "Streaming".equals(status(list, 0)), 5000));
        list.findViewById(R.id.next).performClick();
        assertTrue(this.host.run(() -> player.isPlaying() && player.currentIndex == 1, 5000));
        list.findViewById(R.id.prev).performClick();
        assertTrue(this.host.run(() -> player.isPlaying() && player.currentIndex == 0, 5000));
        // Pause leaves the row showing Paused, while stop below clears the status.
        list.findViewById(R.id.pause).performClick();
        assertTrue(this.host.run(() -> player.isPaused() && "Paused".equals(status(list, 0)), 5000));
        list.findViewById(R.id.play).performClick();
        assertTrue(this.host.run(player::isPlaying, 5000));
        list.findViewById(R.id.stop).performClick();
        assertTrue(this.host.run(() -> player.isStopped() && status(list, 0).isEmpty(), 5000));
    }

    @Test
    public void rowMenuStreamsPausesRewindsStopsPlaysAndShares() throws Exception {
        final L list = this.startList();
        final AudioService player = this.host.get(AudioService.class);
        // An idle remote row offers these four entries in this order. Once its track plays, the
        // menu shows Pause, Stop and Rewind instead of the play entries.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), titles(rowMenu(list, 0)));
        choose(list, rowMenu(list, 0), "Stream");
        assertTrue(this.host.run(() -> "Streaming".equals(status(list, 0)), 5000));
        // Jumps to 20000 ms so that Rewind has room to go back; the check only asks that the
        // position went down.
        player.seekTo(20000);
        assertEquals(Arrays.asList("Download", "Pause", "Stop", "Rewind", "Share"), titles(rowMenu(list, 0)));
        choose(list, rowMenu(list, 0), "Rewind");
        assertTrue(player.getCurrentPosition() < 20000);
        choose(list, rowMenu(list, 0), "Pause");
        assertTrue(this.host.run(() -> "Paused".equals(status(list, 0)), 5000));
        choose(list, rowMenu(list, 0), "Stop");
        assertTrue(this.host.run(() -> player.isStopped() && status(list, 0).isEmpty(), 5000));

        // Row 4 is the asset, so it shows Playing rather than Streaming.
        choose(list, rowMenu(list, 4), "Play");
        assertTrue(this.host.run(() -> "Playing".equals(status(list, 4)), 5000));
        assertEquals("Silence", player.getCurrentItem().title);
        choose(list, rowMenu(list, 0), "Share");
        final String shared = shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The share text has something in parentheses between the title and the url; only the
        // parts around it are checked.
        assertTrue(shared, shared.startsWith("Listening to Episode 3: Quiet Endings (") && shared.endsWith(") http://127.0.0.1:8626/episode3.mp3"));
    }

    @Test
    public void rowMenuDownloadsCancelsDeletesAndDownloadsThenPlays() throws Exception {
        final L list = this.startList();
        final AudioService player = this.host.get(AudioService.class);
        final AudioCacheService cache = this.host.get(AudioCacheService.class);
        // Row 1 is the slowly served url, so its download is still running when it is cancelled.
        choose(list, rowMenu(list, 1), "Download");
        assertTrue(this.host.run(() -> "Downloading".equals(status(list, 1)), 5000));
        choose(list, rowMenu(list, 1), "Cancel download");
        assertTrue(this.host.run(() -> "Download cancelled".equals(status(list, 1)), 5000));

        // Row 2's download has to finish within 5 s before its menu offers Delete download.
        choose(list, rowMenu(list, 2), "Download");
        assertTrue(this.host.run(() -> "Downloaded".equals(status(list, 2)), 5000));
        assertTrue(titles(rowMenu(list, 2)).contains("Delete download"));
        choose(list, rowMenu(list, 2), "Delete download");
        assertTrue(this.host.run(() -> !cache.isDownloaded("http://127.0.0.1:8626/episode1.mp3"), 5000));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

        // The player starts the downloaded episode once its download is done, though nothing played before.
        choose(list, rowMenu(list, 0), "Download and play");
        assertTrue(this.host.run(() -> player.isPlaying() && player.isFromCache(), 10000));
        assertTrue(cache.isDownloaded("http://127.0.0.1:8626/episode3.mp3"));
        assertEquals("http://127.0.0.1:8626/episode3.mp3", player.getCurrentItem().url);
    }

    @Test
    public void optionsMenuRefreshesRepeatsSharesAndGoesToTheCurrentTrackWhichLeavingKeeps() throws Exception {
        // The list is opened by hand rather than with startList, so the controller is kept to stop
        // and restart the page later.
        final ActivityController<L> controller = this.open(this.listPage, null);
        final L list = controller.get();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        assertTrue(this.host.run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 6, 10000));
        final MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
        // Refresh puts an action view on its item while it works and removes it when done. The
        // list still holds six items afterwards.
        list.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        assertTrue(this.host.run(() -> refresh.getActionView() == null, 10000));
        assertEquals(6, recycler.getAdapter().getItemCount());

        // The repeat items show no toast, and the shuffle items none at all.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(shadowOf(list).getOptionsMenu().findItem(R.id.shuffle_mode_on).isVisible());
        assertFalse(shadowOf(list).getOptionsMenu().findItem(R.id.shuffle_mode_off).isVisible());
        shadowOf(list).clickMenuItem(R.id.preferences);
        // Preferences only records the start of PodcastPreferences.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // With nothing played yet, go to current track shows a toast instead of starting a screen.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        final AudioService player = this.host.get(AudioService.class);
        choose(list, rowMenu(list, 4), "Play");
        assertTrue(this.host.run(player::isPlaying, 5000));
        // The repeat-all mode chosen earlier is on the player's playlist once play has started.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.share);
        assertTrue(shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Silence"));
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // Now that a track plays, go to current track starts the episode screen at the playing
        // track's index, 4.
        final Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(this.episodePage.getName(), current.getComponent().getClassName());
        assertEquals(4, current.getIntExtra("TRACK_INDEX", -1));

        // Leaving and coming back keeps the playlist, the playing track and its position.
        player.seekTo(20000);
        // pause().stop() and then restart().start().resume() take the page off screen and back
        // without destroying it. The 300 ms waits let the page's stop and start work run.
        controller.pause().stop();
        this.host.run(() -> false, 300);
        controller.restart().start().resume();
        this.host.run(() -> false, 300);
        assertEquals(6, recycler.getAdapter().getItemCount());
        assertTrue(player.isPlaying());
        assertEquals("Silence", player.getCurrentItem().title);
        // The check uses at least 20000, since playback goes on during the waits.
        assertTrue(player.getCurrentPosition() >= 20000);
        shadowOf(list).clickMenuItem(R.id.stop);
        assertTrue(this.host.run(player::isStopped, 5000));
    }

    @Test
    public void repeatIndicatorCyclesThroughOneTrackAllTracksAndOff() throws Exception {
        final L list = this.startList();
        // A bare view with the indicator's id is passed to onClick, which getMethod needs to be
        // public on the page.
        final View indicator = new View(list);
        indicator.setId(R.id.indicator_repeat);
        final List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            list.getClass().getMethod("onClick", View.class).invoke(list, indicator);
            shown.add(ShadowToast.getTextOfLatestToast());
        }
        // Three clicks from the default mode go through one track, all tracks, then off, as the
        // toasts show.
        assertEquals(Arrays.asList("Repeating the current track", "Repeating all tracks", "Repeat is off"), shown);
    }

    @Test
    public void trackInfoShowsTheStreamsListenersAndRemembersAStatusPageThatCantBeHad() throws Exception {
        // Row 5 is the stream, and the two field reads come from the page's own test.
        this.assertStreamTrackInfo(this.startList(), 5, list -> trackInfo(list, 5), this::lastBadUri, this::trackInfoTask);
    }

    @Test
    public void trackInfoOfFilesShowsTheirTitleAndDescriptionEvenWhenTheyCantBeOpened() throws Exception {
        final L list = this.startList();
        // The stub's files hold no tags: the item's own title and description are shown.
        trackInfo(list, 3);
        View dialog = this.trackInfoShown();
        assertEquals("Bonus: One Second", text(dialog, R.id.title_text));
        assertEquals("A single remote file", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        closeTrackInfo(list);

        // The asset's url is pointed at a file that doesn't exist; the info must still show the
        // item's own title and description.
        item(list, 4).url = "missing.wav";
        trackInfo(list, 4);
        dialog = this.trackInfoShown();
        assertEquals("Silence", text(dialog, R.id.title_text));
        assertEquals("A short silent track in the app", text(dialog, R.id.description_text));
    }

    // A progress dialog brought back with no item to ask about says so (the pages with an InfoFailure).
    void assertSpinnerWithoutAnItemSaysItCantGetTheInfo() throws InterruptedException {
        final L list = this.startList();
        // showDialog is called straight on the page, with no track info request before it, so the
        // page has no item to fetch info for.
        list.showDialog(3);
        assertTrue(this.host.run(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}

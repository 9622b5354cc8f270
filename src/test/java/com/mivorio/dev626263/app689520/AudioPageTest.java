/*
 * Shared tests for every audio page: its drawer entry, its three-track list, saving that list to a
 * per-page JSON file, and playback through the bound AudioService. Subclasses give only the page
 * class and its expected title. Each test starts the page through the Host from PageTest. It then
 * drives the page's views and waits on Host.run until the player or the title line reaches the
 * expected state.
 */
package com.mivorio.dev626263.app689520;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The jobs every audio page offers, against the stubs/ server: its list, kept by its playlist
 * manager, and playing its tracks. Each page's test runs them through that page's own code.
 */
abstract class AudioPageTest<P extends AudioPage> extends PageTest {
    /**
     * The page class also names the saved playlist file, through its simple name.
     */
    private final Class<P> page;
    private final String title;

    AudioPageTest(final Class<P> page, final String title) {
        this.page = page;
        this.title = title;
    }

    // Opens the page and waits until it lists its three tracks.
    P startList() throws InterruptedException {
        // Every test starts here, so each one begins with a page whose adapter already shows the
        // full list.
        final P list = this.open(this.page, null).get();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Three is the stub playlist's size. The ten seconds cover loading through the playlist
        // manager's service, which Host.run starts and drains.
        assertTrue(this.host.run(() -> recycler.getAdapter().getItemCount() == 3, 10000));
        return list;
    }

    @Test
    public void drawerOpensThePageWhichListsItsTracksExpandedFirstThenLoadedFromItsFile() throws Exception {
        this.assertDrawerOpens(this.page, this.title);
        final P first = this.startList();
        assertEquals(this.title, first.getTitle().toString());
        assertEquals(Arrays.asList("Silence", "Bonus: One Second", "Live"),
                Arrays.asList(item(first, 0).title, item(first, 1).title, item(first, 2).title));
        // For a page class named Podcast27081, this is the file Podcast27081_playlist.json in the
        // app's private files.
        final File saved = RuntimeEnvironment.getApplication().getFileStreamPath(this.page.getSimpleName() + "_playlist.json");
        assertTrue(this.host.run(saved::exists, 5000));

        // The next start reads the file: a title changed in it shows.
        Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace("Bonus: One Second", "Bonus, as saved"));
        assertEquals("Bonus, as saved", item(this.startList(), 1).title);
    }

    @Test
    public void tapPlaysATrackWhichTheTitleLineFollowsAndTheControlBarPausesStopsAndMoves() throws Exception {
        final P list = this.startList();
        final AudioService player = this.host.get(AudioService.class);
        final TextView titleLine = (TextView) list.findViewById(R.id.track_title);
        // While nothing plays, next only moves the list's cursor; play then plays from there.
        list.findViewById(R.id.next).performClick();
        list.findViewById(R.id.next).performClick();
        list.findViewById(R.id.play).performClick();
        assertTrue(this.host.run(() -> player.isPlaying() && "Bonus: One Second".equals(titleLine.getText().toString()), 5000));
        // Tapping a row jumps straight to it while playing, whatever the cursor was.
        row(list, 0).performClick();
        assertTrue(this.host.run(() -> player.isPlaying() && "Silence".equals(titleLine.getText().toString()), 5000));
        row(list, 2).performClick();
        assertTrue(this.host.run(() -> player.isPlaying() && "Live".equals(titleLine.getText().toString()), 5000));
        // From Live at index 2, prev goes to 1, and next then returns to 2.
        list.findViewById(R.id.prev).performClick();
        assertTrue(this.host.run(() -> player.isPlaying() && "Bonus: One Second".equals(titleLine.getText().toString()), 5000));
        list.findViewById(R.id.next).performClick();
        assertTrue(this.host.run(() -> player.isPlaying() && "Live".equals(titleLine.getText().toString()), 5000));
        list.findViewById(R.id.pause).performClick();
        assertTrue(this.host.run(player::isPaused, 5000));
        list.findViewById(R.id.play).performClick();
        // Resuming after pause keeps the same track, so currentIndex is still 2.
        assertTrue(this.host.run(() -> player.isPlaying() && player.currentIndex == 2, 5000));
        list.findViewById(R.id.stop).performClick();
        assertTrue(this.host.run(player::isStopped, 5000));
    }

    @Test
    public void pageReopenedWhileItsTrackPlaysFollowsItAndResumesIt() throws Exception {
        final P first = this.startList();
        final AudioService player = this.host.get(AudioService.class);
        row(first, 2).performClick();
        assertTrue(this.host.run(player::isPlaying, 5000));
        // The service keeps playing after the page leaves. The new page instance must take up the
        // running track and not the list's first.
        this.leave(first);
        final P again = this.startList();
        assertTrue(this.host.run(() -> "Live".equals(((TextView) again.findViewById(R.id.track_title)).getText().toString()), 5000));
        again.findViewById(R.id.pause).performClick();
        assertTrue(this.host.run(player::isPaused, 5000));
        again.findViewById(R.id.play).performClick();
        assertTrue(this.host.run(() -> player.isPlaying() && "Live".equals(player.getCurrentItem().title), 5000));
    }
}

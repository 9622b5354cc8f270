/*
 * Shared track-info tests for the audio pages that open a row's info dialog from its menu. A
 * subclass gives the page class and title, plus the heading and value its year-or-genre section
 * must show. Each test opens the page through startList, chooses "Track info" from a row's menu
 * and reads the view that trackInfoShown returns. The tests close each dialog before opening the
 * next one. The page's trackInfoTask is also followed after the page is left, to see how a fetch
 * ends without its page.
 */
package com.mivorio.dev626263.app689520;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the audio pages with track info add: the info of a row's track, from its menu. */
abstract class AudioInfoPageTest<P extends AudioInfoPage> extends AudioPageTest<P> {
    // The heading and tag of the page's year or genre section.
    private final String yearHeading;
    private final String yearOrGenre;

    /**
     * yearHeading and yearOrGenre are compared as exact text with the dialog's year_heading and
     * year_text, so they must match the tags that row 0's asset holds for this page.
     */
    AudioInfoPageTest(final Class<P> page, final String title, final String yearHeading, final String yearOrGenre) {
        super(page, title);
        this.yearHeading = yearHeading;
        this.yearOrGenre = yearOrGenre;
    }

    /**
     * Picks the menu entry by its label, then hands back whatever trackInfoShown gives for the
     * open dialog. The index follows the list's order: 0 is the asset, 1 the remote file and 2 the
     * live stream.
     */
    View trackInfo(final P list, final int index) throws InterruptedException {
        choose(list, rowMenu(list, index), "Track info");
        return this.trackInfoShown();
    }

    @Test
    public void trackInfoShowsTheStreamsListenersAndKeepsAStatusPageThatCantBeHad() throws Exception {
        // Row 2 is the stream. The shared check gets a way to reopen the dialog, the page's bad
        // URI and a way to read the task that is running.
        this.assertStreamTrackInfo(this.startList(), 2, list -> choose(list, rowMenu(list, 2), "Track info"), AudioInfoPage::getBadUri,
                list -> list.trackInfoTask);
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndOtherwiseTheTracksTitleAndDescription() throws Exception {
        final P list = this.startList();
        // Row 0's tags come from the WAV's LIST/INFO chunk that Host hands to the tag reader, so
        // every field here is filled from the asset itself.
        View dialog = this.trackInfo(list, 0);
        assertEquals("Silence", text(dialog, R.id.title_text));
        assertEquals("Mivorio Sounds", text(dialog, R.id.artist_text));
        assertEquals("Quiet Hours", text(dialog, R.id.album_text));
        assertEquals(this.yearHeading, text(dialog, R.id.year_heading));
        assertEquals(this.yearOrGenre, text(dialog, R.id.year_text));
        assertEquals("A short silent track in the app", text(dialog, R.id.description_text));
        // Only a stream has a shoutcast section, so for an asset it stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo(list);

        // The stub's remote file holds no tags.
        dialog = this.trackInfo(list, 1);
        assertEquals("Bonus: One Second", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A single remote file", text(dialog, R.id.description_text));
        closeTrackInfo(list);

        // An asset that can't be opened has nothing to fetch.
        item(list, 0).url = "missing.wav";
        dialog = this.trackInfo(list, 0);
        assertEquals("Silence", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short silent track in the app", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoSpinnerWithoutAnItemSaysItCantGetTheInfo() throws Exception {
        final P list = this.startList();
        // No row's menu has been used yet, so this dialog has no item to fetch for. The page must
        // answer with a toast within five seconds.
        list.showDialog(3);
        assertTrue(this.host.run(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void trackInfoFetchEndsWithItsPage() throws Exception {
        final P list = this.startList();
        choose(list, rowMenu(list, 2), "Track info");
        // The task is kept before leaving, so it can still be watched once the page is gone.
        final TrackInfoTask<?> task = list.trackInfoTask;
        this.leave(list);
        assertTrue(this.host.run(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000));
        // A fetch that finishes after its page has left must not show the info dialog, so the
        // latest dialog has no title view.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }
}

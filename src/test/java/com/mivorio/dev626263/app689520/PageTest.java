/*
 * Sets up and tears down the pages a test opens, and gives the helpers the page tests share. setUp
 * reports external storage as mounted and makes a fresh Host. open builds each page, brings it on
 * screen and records its controller, so that tearDown can take down every page still open before
 * destroying the host. leave takes down one page early in the same way. The static helpers read
 * items, laid-out rows, context menus and dialog text, and assertStreamTrackInfo combines them
 * with caller-given functions, so each page's own fields can be checked.
 */
package com.mivorio.dev626263.app689520;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/** A run of the app's pages with Host doing Android's part, and what the pages' tests look at. */
abstract class PageTest {
    /**
     * Made anew for every test in setUp and destroyed in tearDown, after the pages that were
     * opened with it.
     */
    Host host;
    /**
     * Controllers of the pages still open, in the order they were opened. Only open adds to it,
     * and leave and tearDown take pages down from it.
     */
    private final List<ActivityController<?>> pages = new ArrayList<>();
    @Before
    public void setUp() {
        // Done before anything opens, so every page a test builds sees external storage as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.host = new Host();
    }

    @After
    public void tearDown() {
        // Only pages still in the list are taken through pause, stop and destroy. A page already
        // left was removed from the list and is not destroyed twice. The host goes last.
        for (final ActivityController<?> page : this.pages) {
            page.pause().stop().destroy();
        }
        this.host.destroy();
    }

    <T extends Activity> ActivityController<T> open(final Class<T> page, final Intent intent) {
        // setup() runs create, start, resume and makes the page visible, so the returned page is
        // already on screen.
        final ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
        this.pages.add(controller);
        return controller;
    }

    // Leaves the page, as Back does.
    void leave(final Activity page) {
        // Controllers are matched by identity. The loop returns right after the removal, so the
        // iterator never moves past the changed list. A page that isn't in the list is left as it
        // is.
        for (final ActivityController<?> controller : this.pages) {
            if (controller.get() == page) {
                controller.pause().stop().destroy();
                this.pages.remove(controller);
                return;
            }
        }
    }

    // The drawer of another page lists the page under its title and opens it.
    void assertDrawerOpens(final Class<? extends Activity> page, final String title) {
        // Custompage921652 is opened only to reach a drawer. It is recorded like any other page
        // and taken down in tearDown.
        final Activity web = this.open(Custompage921652.class, null).get();
        final ListView drawer = (ListView) web.findViewById(R.id.drawer_list);
        // The position comes from the class-name array resource, so the drawer must show the
        // page's title at that same index. If the class is not listed, indexOf gives -1 and the
        // test fails there.
        final int position = Arrays.asList(web.getResources().getStringArray(R.array.activity_000_classes)).indexOf(page.getName());
        assertEquals(title, drawer.getAdapter().getItem(position));
        shadowOf(drawer).performItemClick(position);
        // Only the class of the started intent is checked; the started page itself is not opened
        // here.
        assertEquals(page.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The track info of the list's stream (at index, asked for by ask) shows its listeners; a status
     * page that can't be had is kept (badUri) and not asked for again (no task).
     */
    <P extends Activity> void assertStreamTrackInfo(final P list, final int index, final Consumer<P> ask, final Function<P, String> badUri,
            final Function<P, Object> task) throws InterruptedException {
        // First pass, with a stream that answers: the title joins the track's name with the
        // station's. The listener count changes from run to run, so only the text around it is
        // checked.
        ask.accept(list);
        View dialog = this.trackInfoShown();
        assertEquals("Live\n\nMivorio Live", text(dialog, R.id.title_text));
        final String stats = text(dialog, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Stream is online\nListeners: ") && stats.endsWith("\nMax listeners: 32\nBitrate: 128 kbps"));
        assertEquals("The live stream", text(dialog, R.id.description_text));
        closeTrackInfo(list);

        // Nothing answers on this port, so the stream's status page can't be fetched.
        final String badStream = "http://127.0.0.1:9/stream";
        // The item's url is changed in place, so the next request for this row goes to the
        // unreachable page.
        item(list, index).url = badStream;
        ask.accept(list);
        dialog = this.trackInfoShown();
        // The page must record the failed uri, fall back to the bare title and hide the statistics
        // view.
        assertEquals(badStream, badUri.apply(list));
        assertEquals("Live", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo(list);
        // The next request shows the info without fetching.
        ask.accept(list);
        // The task must already be null right after the request is made, and the dialog still has
        // to come up.
        assertNull(task.apply(list));
        this.trackInfoShown();
    }

    /**
     * Reads the adapter's item rather than a row view, so it also works for rows that have not
     * been laid out. The recycler's adapter must be an EpisodeAdapter.
     */
    static AudioItem item(final Activity list, final int index) {
        return ((EpisodeAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    // Closes the track info; Robolectric prepares a managed dialog only when it creates it, so it
    // is removed to be prepared anew next time, as Android does on every show.
    static void closeTrackInfo(final Activity list) {
        ShadowDialog.getLatestDialog().dismiss();
        list.removeDialog(2);
    }

    // The track info dialog once it is up.
    View trackInfoShown() throws InterruptedException {
        // Waits up to 5000 ms. The latest dialog has to be showing and hold a title_text view, so
        // an earlier dialog without that view does not count.
        assertTrue(this.host.run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 5000));
        // The decor view is returned so that text() can find ids anywhere in the dialog.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static String text(final View root, final int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // The row as laid out now.
    static View row(final Activity list, final int index) {
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 800 makes the recycler bind view holders now. Without
        // this, findViewHolderForAdapterPosition gives null for rows that were never laid out.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    // What a long press on the view shows.
    static ContextMenuBuilder menu(final View view) {
        // Builds the menu a long press would show: the view and its context-menu listener fill it,
        // and no item is clicked.
        final ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    static ContextMenuBuilder rowMenu(final Activity list, final int index) {
        return menu(row(list, index));
    }

    /**
     * Titles in menu order, so a test can compare the exact entries a row offers.
     */
    static List<String> titles(final Menu menu) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * The first entry whose title matches exactly is handed to the page as a context-item
     * selection. A missing title fails and lists the titles that were there.
     */
    static void choose(final Activity page, final Menu menu, final String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                page.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles(menu));
    }
}

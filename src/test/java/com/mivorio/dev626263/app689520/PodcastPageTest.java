package com.mivorio.dev626263.app689520;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What the podcast pages' tests share: the host, the pages they open, and a user's reach into a page. */
abstract class PodcastPageTest {
    Host host;
    private final List<ActivityController<?>> pages = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.host = new Host();
    }

    @After
    public void tearDown() {
        for (final ActivityController<?> page : this.pages) {
            page.pause().stop().destroy();
        }
        this.host.destroy();
    }

    <T extends Activity> ActivityController<T> open(final Class<T> page, final Intent intent) {
        final ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
        this.pages.add(controller);
        return controller;
    }

    // Opens the list page and waits until it shows its items.
    <T extends Activity> T startList(final Class<T> page, final int items) throws InterruptedException {
        final T list = this.open(page, null).get();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        assertTrue(this.host.run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == items, 10000));
        return list;
    }

    // Taps the row, which opens the episode screen through the ad gate.
    <T extends Activity> ActivityController<T> openEpisode(final Activity list, final Class<T> episode, final int index) throws InterruptedException {
        row(list, index).performClick();
        final Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(index, opened.getIntExtra("TRACK_INDEX", -1));
        final ActivityController<T> controller = this.open(episode, opened);
        this.host.run(() -> false, 300);
        return controller;
    }

    // Asks for the track info of a row, as its (unadded) group-6 menu entry does.
    static void trackInfo(final Activity list, final int index) {
        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, index, 0, "Track info"));
    }

    // Closes the track info; Robolectric prepares a managed dialog only when it creates it, so it
    // is removed to be prepared anew next time, as Android does on every show.
    static void closeTrackInfo(final Activity list) {
        ShadowDialog.getLatestDialog().dismiss();
        list.removeDialog(2);
    }

    boolean trackInfoShown() throws InterruptedException {
        return this.host.run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 5000);
    }

    static String text(final View root, final int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // The row as laid out now.
    static View row(final Activity list, final int index) {
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    // What a long press on the row shows.
    static ContextMenuBuilder rowMenu(final Activity list, final int index) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, index).createContextMenu(menu);
        return menu;
    }

    static List<String> titles(final Menu menu) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    static void choose(final Activity list, final Menu menu, final String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                list.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles(menu));
    }
}

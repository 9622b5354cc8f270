/*
 * Adds a per-row "track info" menu entry to an audio page and runs the lookup behind two dialogs.
 * Choosing the entry stores the row's item in trackInfoItem and shows progress dialog 3. Preparing
 * that dialog starts the fetch that fits the item's type, keeping it in trackInfoTask. The
 * subclass callbacks set the page's fields, and the static helpers clear state and fill dialog 2,
 * which updateListenerStats shows in place of dialog 3. Cancelling dialog 3 cancels the fetch and
 * clears both the item and the task.
 */
package com.mivorio.dev626263.app689520;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio page whose rows' menu shows a track's info (Audio212902, Audio212906, Audio212910).
 * Dialog 3 spins while the fetch runs: the live stream's listener stats, or the tags of an asset
 * or remote file. The page's callbacks set its fields, which dialog 2 shows.
 */
public abstract class AudioInfoPage extends AudioPage {
    /**
     * Each row holds the heading, line and text views of one section, in getTrackFields order
     * after the title; row 3, the shoutcast section, shows fields[4], the listener stats.
     */
    private static final int[][] SECTIONS = {
        {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
        {R.id.album_heading, R.id.album_line, R.id.album_text},
        {R.id.year_heading, R.id.year_line, R.id.year_text},
        {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
        {R.id.description_heading, R.id.description_line, R.id.description_text}};
    // The heading of the page's year or genre section.
    private final int yearHeading;
    /**
     * Created with the activity on the main thread, so results posted through it run on that
     * thread.
     */
    final Handler mainHandler = new Handler();
    // The item whose info is being fetched, and the fetch.
    AudioItem trackInfoItem;
    /**
     * Set by fetchTrackInfo and cleared by resetTrackState; onDestroy and the cancel listener use
     * it to stop a fetch still running.
     */
    TrackInfoTask<?> trackInfoTask;
    /**
     * Built with dialog 2 in onCreateDialog and null until then, which applyTrackFields checks
     * before touching it.
     */
    private View trackInfoView;

    AudioInfoPage(final String page, final Class<? extends Service> manager, final String managerPrefix, final int titleId,
            final int[] trackArrays, final int yearHeading) {
        super(page, manager, managerPrefix, titleId, trackArrays);
        this.yearHeading = yearHeading;
    }

    // The page's callbacks for a stream's stats (StatsListener), a file's tags (TrackInfoListener), an
    // asset that can't be opened (InfoFallback) and a request without an item (InfoFailure).
    abstract MetadataFetchTask.ProgressListener newStatsListener(AudioItem item);

    abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

    abstract Runnable newFallback(AudioItem item);

    abstract Runnable newFailure();

    // The stream URL that StatsListener keeps because its status page can't be had; it isn't asked for again.
    abstract String getBadUri();

    // The page's fields in the dialog's order: title, artist, album, year or genre, the stream's
    // listeners, description.
    abstract String[] getTrackFields();

    // Sets them and marks them ready.
    abstract void setTrackFields(String title, String artist, String album, String yearOrGenre, String listeners, String description);

    // A running fetch is cancelled, so its callback does not reach a destroyed page.
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onCreateItemMenu(final ContextMenu menu, final int position) {
        // The menu item's id is the row position, which onContextItemSelected reads back as the
        // playlist index.
        menu.add(0, position, 0, R.string.track_info_dialog_title);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // With no playlist yet nothing is shown; otherwise the item id, the row position, picks
        // the track.
        this.trackInfoItem = this.playlist != null ? this.playlist.getItem(item.getItemId()) : null;
        if (this.trackInfoItem != null) {
            this.showDialog(3);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 2) {
            // Inflated each time dialog 2 is created; the year heading takes the label this page
            // passed in, as a string resource id.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            ((TextView) this.trackInfoView.findViewById(R.id.year_heading)).setText(this.yearHeading);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            // An indeterminate spinner that stays up until the fetch's result removes it or the
            // user cancels.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // The task is cancelled first so its callback does not reach the page, then
                    // the item and task are cleared so a later request starts clean; removeDialog
                    // makes the next showDialog(3) build a new dialog.
                    if (AudioInfoPage.this.trackInfoTask != null) {
                        AudioInfoPage.this.trackInfoTask.cancel(true);
                    }
                    clearTrackInfo(AudioInfoPage.this);
                    resetTrackState(AudioInfoPage.this);
                    AudioInfoPage.this.removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showing, not only the first, so dialog 2 always gets the current fields
        // and each showing of dialog 3 starts a new fetch.
        if (id == 2) {
            applyTrackFields(this);
        }
        else if (id == 3) {
            this.fetchTrackInfo();
        }
    }

    // Showing dialog 3 starts the fetch for trackInfoItem.
    private void fetchTrackInfo() {
        final AudioItem item = this.trackInfoItem;
        if (item == null) {
            // Posted rather than called here, so the callback runs after showDialog(3) has
            // returned.
            this.mainHandler.post(this.newFailure());
        }
        else if (item.source.isLive()) {
            // A stream without a URL, or with the one already known to have no status page, makes
            // no network request and goes straight to empty stats.
            if (item.url != null && !item.url.equals(this.getBadUri())) {
                final MetadataFetchTask task = new MetadataFetchTask(this.newStatsListener(item));
                this.trackInfoTask = task;
                task.execute(item.url);
            }
            else {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted for the same reason: updateListenerStats removes dialog 3, which
                        // is still being shown at this point.
                        updateListenerStats(AudioInfoPage.this, item, ListenerStats.empty());
                    }
                });
            }
        }
        else if (item.isAsset()) {
            try {
                // The path is the playlist's audio folder plus the item's url; folder
                // "Audio212902" and url "a.mp3" give "Audio212902/a.mp3".
                final AssetFileDescriptor asset = this.getAssets().openFd(this.playlist.audioFolder + "/" + item.url);
                final AssetInfoTask task = new AssetInfoTask(this.newTrackInfoCallback(item));
                this.trackInfoTask = task;
                task.execute(asset);
            }
            catch (IOException ex) {
                // An asset that can't be opened gets the page's fallback instead of a tag read.
                this.mainHandler.post(this.newFallback(item));
            }
        }
        else {
            // Every other item, a remote file or a podcast, has its tags read from its URL.
            final ChannelInfoTask task = new ChannelInfoTask(this.newTrackInfoCallback(item));
            this.trackInfoTask = task;
            task.execute(item.url);
        }
    }

    /**
     * Shows the stream's info: its title (with the status page's), and, unless stats is
     * ListenerStats.empty(), whether it is online and its listener counts.
     */
    static void updateListenerStats(final AudioInfoPage page, final AudioItem item, final ListenerStats stats) {
        // Dialog 3 is removed before dialog 2 is shown, so the spinner is gone when the info
        // appears.
        page.removeDialog(3);
        clearTrackInfo(page);
        String title = item.title;
        String listeners = "";
        if (stats != ListenerStats.empty()) {
            if (stats.getTitle().length() > 0) {
                // A title "Radio" with a status-page title "Live show" shows as "Radio", a blank
                // line, then "Live show".
                title += "\n\n" + stats.getTitle();
            }
            // Five lines: status, current and unique listeners, peak, maximum and bitrate; any
            // non-zero online value counts as online.
            listeners = page.getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + "\n" + page.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                    + "\n" + page.getString(R.string.metadata_peak_listeners, stats.peakListeners)
                    + "\n" + page.getString(R.string.metadata_max_listeners, stats.maxListeners)
                    + "\n" + page.getString(R.string.metadata_bitrate, stats.bitrate);
        }
        // Artist, album and year are empty here, so applyTrackFields hides those sections; a null
        // description hides its section as well.
        page.setTrackFields(title, "", "", "", listeners, item.description);
        // Fills dialog 2 if it exists already; on its first showing trackInfoView is still null
        // here, and onPrepareDialog fills it after onCreateDialog has built it.
        applyTrackFields(page);
        resetTrackState(page);
        page.showDialog(2);
    }

    // The item is no longer waited for.
    static void clearTrackInfo(final AudioInfoPage page) {
        page.trackInfoItem = null;
    }

    // Puts the fields into dialog 2, from the top; an empty field's section is hidden.
    static void applyTrackFields(final AudioInfoPage page) {
        if (page.trackInfoView == null) {
            return;
        }
        final String[] fields = page.getTrackFields();
        ((TextView) page.trackInfoView.findViewById(R.id.title_text)).setText(fields[0]);
        for (int i = 0; i < SECTIONS.length; i++) {
            // getTrackFields must return at least six entries: the title plus one per section.
            final String text = fields[i + 1];
            for (final int id : SECTIONS[i]) {
                // Heading, line and text are hidden together, so an empty field leaves no bare
                // heading; null counts as empty.
                page.trackInfoView.findViewById(id).setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
            }
            ((TextView) page.trackInfoView.findViewById(SECTIONS[i][2])).setText(text);
        }
        // Scrolls back to the top in case an earlier, longer track left the view scrolled down.
        page.trackInfoView.scrollTo(0, 0);
    }

    // The fetch is over.
    static void resetTrackState(final AudioInfoPage page) {
        page.trackInfoTask = null;
    }
}

/*
 * Binds a Playlist to RecyclerView rows: the count and items come from the playlist, and each
 * row's status label comes from the optional CacheSnapshot, looked up by the item's url. Swapping
 * the playlist or the cache rebinds every row. Each row holder listens for its own taps and
 * context menus and forwards its current adapter position to the page's callbacks; the page can
 * turn that position back into an item with getItem.
 */
package com.mivorio.dev626263.app689520;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast page: each item's title, date and cache status. A tap and a row's context
 * menu are handed to the page with the row's position.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.Row> {
    /**
     * Empty sub-interfaces, so a page implements the adapter's own callback types rather than the
     * general recycler listeners.
     */
    public interface AdapterCallback extends RecyclerListeners.ItemClickListener {
    }

    public interface AdapterContextListener extends RecyclerListeners.ItemMenuListener {
    }

    private final Context context;
    private final AdapterCallback clickListener;
    private final AdapterContextListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain text views with ids row_title,
     * row_date and row_status, or Row's casts and setText calls fail.
     */
    private final int rowLayout;
    private Playlist playlist;
    private CacheSnapshot cache;

    public EpisodeAdapter(final Context context, final AdapterCallback clickListener, final AdapterContextListener menuListener,
            final Playlist playlist, final CacheSnapshot cache, final int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged rebinds every row, because the old and new playlists are not compared.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    // Null while no cache service is bound: the rows then show no status.
    public void setCacheService(final CacheSnapshot cache) {
        this.cache = cache;
        this.notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set; otherwise the position goes straight to Playlist.getItem.
     */
    public AudioItem getItem(final int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero without a playlist, so the list shows empty until one is set.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are resolved.
        return new Row(LayoutInflater.from(this.context).inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final Row row, final int position) {
        final AudioItem item = this.getItem(position);
        row.title.setText(item.title);
        // A missing or unparseable date leaves the field blank rather than showing the raw feed
        // text.
        final Date date = DateParser.parse(item.date);
        row.date.setText(date != null ? DateUtils.formatDateTime(this.context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : "");
        row.status.setText(this.cache != null ? this.cache.getStatus(item.url).getLabel(this.context) : "");
    }

    final class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;

        Row(final View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.row_title);
            this.date = (TextView) view.findViewById(R.id.row_date);
            this.status = (TextView) view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // getAdapterPosition reports where the row is now, even if items moved after it was
            // bound.
            EpisodeAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
            // The page receives the bare menu and position and adds its own entries for that item.
            EpisodeAdapter.this.menuListener.onCreateItemMenu(menu, this.getAdapterPosition());
        }
    }
}

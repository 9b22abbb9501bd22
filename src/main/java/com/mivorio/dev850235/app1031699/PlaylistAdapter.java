/*
 * Shows a playlist as a RecyclerView list with one inflated row per track. Each row shows the
 * track's title, an optional description and an icon for the track's state in the shared audio
 * cache. The row of the playlist's current index is marked activated. Each row's holder passes
 * taps and context-menu requests to the screen as adapter positions through the two listener
 * interfaces, and either listener may be null. A null playlist shows an empty list until
 * setPlaylist supplies one.
 */
package com.mivorio.dev850235.app1031699;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The list of a screen's playlist: one row per track (title, description, cache status). Row
 * taps and context menus are handed to the screen through the two listener interfaces.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Called with the tapped row's adapter position, and only when that position is not negative.
     */
    public interface ItemClickListener {
        void onTrackSelected(int trackIndex);
    }

    /**
     * Called to fill the context menu of the row at trackIndex.
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row, which may lack any of the title, description or cache_status views
     * because binding skips a view that is null.
     */
    private final int rowLayoutRes;
    /**
     * Null means an empty list: the count is 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context c, ItemClickListener click, ContextMenuListener menu, Playlist playlist,
            int rowLayoutRes) {
        this.context = c;
        this.inflater = LayoutInflater.from(c);
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // The whole list is rebound because the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item binds like a track with no title and no description.
        String title = item == null ? null : item.title;
        String description = item == null ? null : item.description;
        if (holder.title != null) {
            // A null or empty title shows the track_has_no_title string.
            holder.title.setText(title != null && title.length() > 0
                    ? title : context.getString(R.string.track_has_no_title));
        }
        if (holder.description != null) {
            boolean hasDescription = description != null && description.length() > 0;
            // The text is cleared as well as hidden so a recycled row keeps no earlier
            // description, and GONE lets the row collapse.
            holder.description.setText(hasDescription ? description : "");
            holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
        // Set on every bind, in both directions, so a recycled row does not keep the highlight of
        // another track.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
        if (holder.cacheStatus != null) {
            // 0 hides the icon, both for a missing item and for a track the cache does not know.
            int icon = item == null ? 0 : cacheStatusIcon(item.uri);
            if (icon == 0) {
                holder.cacheStatus.setVisibility(View.GONE);
            } else {
                holder.cacheStatus.setImageResource(icon);
                holder.cacheStatus.setVisibility(View.VISIBLE);
            }
        }
    }

    /** The drawable for the status of uri in the shared cache, 0 when none is shown. */
    private static int cacheStatusIcon(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.SHARED_CACHE_FILE);
        // Any of no cache, no uri or no entry for the uri shows no icon.
        if (cache == null || uri == null || !cache.hasEntry(uri)) {
            return 0;
        }
        CacheItem cacheItem = cache.getItem(uri);
        // Availability is checked before status, so a track that is available shows as downloaded
        // whatever its status is.
        if (cacheItem.available) {
            return R.drawable.cache_state_downloaded;
        }
        // Statuses not listed here show no icon.
        switch (cacheItem.status) {
            case QUEUED:
            case DOWNLOADING:
                return R.drawable.cache_state_busy;
            case ERROR:
                return R.drawable.cache_state_error;
            case PLAYING:
            case STREAMING:
            case PAUSED:
                return R.drawable.cache_state_playing;
            default:
                return 0;
        }
    }

    /**
     * Reports every row as selectable to SelectiveDividerItemDecoration and registers itself as
     * both the click and the context-menu listener of its row view.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder implements
            SelectiveDividerItemDecoration.SelectableViewHolder, View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView cacheStatus;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            cacheStatus = (ImageView) itemView.findViewById(R.id.cache_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position >= 0 && clickListener != null) {
                clickListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                // The position is passed as getAdapterPosition returns it, without the negative
                // check that onClick makes.
                menuListener.onCreateTrackContextMenu(contextMenu, getAdapterPosition());
            }
        }
    }
}

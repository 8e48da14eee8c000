/*
 * Binds a Playlist to recycled rows built from audio_track_row and passes each row's tap and long
 * press back out by adapter position. The adapter reads the playlist field only when it binds a
 * row, so setPlaylist swaps the field and then redraws every row. The current-track mark is
 * updated only when rows are bound again. A null playlist gives zero rows, so onBindViewHolder
 * never sees it.
 */
package com.melviro.offline.edsheeran;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The playlist's tracks, one row each: title, description and a mark on the current track. A tap
 * goes to the click listener; a long press opens the window's context menu, filled by the menu
 * listener, so its choices reach the activity's onContextItemSelected.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {
    /**
     * The position comes from getAdapterPosition at the moment of the tap, not at bind time. It
     * can be RecyclerView.NO_POSITION (-1) while the adapter has pending changes.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Called while the context menu is being built; the entries it adds to menu are the ones the
     * long press shows.
     */
    public interface TrackMenuListener {
        void onTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Not final, since setPlaylist replaces it; null is allowed and means an empty list.
     */
    Playlist playlist;

    public TrackAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged rebinds every row, because nothing here tracks which rows differ
     * between the old and the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // item may be null; the row then shows an empty title and no description.
        AudioItem item = playlist.getItem(position);
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setText(item != null ? item.title : "");
        // The style is set on every bind because holders are reused: a bold row scrolled out would
        // otherwise stay bold for another track.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description is GONE, so the row collapses to the title alone.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the indicator's space, so titles line up whether or not
        // a row is current.
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
            indicator = (ImageView) row.findViewById(R.id.track_row_indicator);
            // The holder is its own listener, so each call reads the position fresh rather than
            // keeping one from bind time.
            row.setOnClickListener(this);
            // Also makes the row long-clickable; the long press shows the context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onTrackMenu(menu, getAdapterPosition());
            }
        }
    }
}

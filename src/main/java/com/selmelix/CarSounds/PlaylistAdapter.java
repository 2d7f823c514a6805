/*
 * Binds a Playlist to a RecyclerView. The item count and each row's text and font weight are read
 * from the playlist on bind, and taps and long presses on a row are forwarded to the two listeners
 * with the row's adapter position. The playlist can be swapped through setPlaylist, which redraws
 * all rows.
 */
package com.selmelix.CarSounds;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track with its title and description; the current track is shown in bold. A tap
 * reports the position, a long press opens the activity's context menu for that track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    public Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is bound again, which also moves the bold style when the current track has
        // changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so onBindViewHolder is never called with a null
        // playlist.
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        int style = playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL;
        holder.title.setText(item.title);
        // The style is set on every bind, bold or normal, because recycled rows would otherwise
        // keep the weight of the track they last showed.
        holder.title.setTypeface(null, style);
        holder.description.setText(item.description);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the row is no longer
            // bound to a position, so the listener may receive -1.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rule applies here: the listener adds menu items for the track at
            // this position, which may be -1.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

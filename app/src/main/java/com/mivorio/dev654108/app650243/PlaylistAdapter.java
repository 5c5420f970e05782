/*
 * Binds a Playlist to RecyclerView rows and sends row events to the page through its two
 * listeners. The page supplies the row layout and can swap the whole playlist with setPlaylist,
 * which rebinds every row. Both getItemCount and getItem treat a null playlist as empty. Each bind
 * reads the playlist's current index and its playerState, so the marks only move when the page
 * notifies the adapter after the player changes state. Clicks and context menus reach the page as
 * adapter positions rather than tracks, and getItem turns a position back into its track.
 */
package com.mivorio.dev654108.app650243;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an Audio page's playlist. A row shows its track's title and description; the
 * current track's row is marked, with a play or pause mark while the player plays or pauses it.
 * A click and a long press go to the page, which plays the track or builds its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain views with the ids title,
     * description and player_state, which the holder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Reports the whole data set as changed, so the row count is read again and every row is
        // rebound.
        notifyDataSetChanged();
    }

    /**
     * The track of a row, or null when there is no row at that position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        boolean current = playlist.isCurrentIndex(position);
        // Activated state marks the current row; how that looks depends on the row layout's
        // drawables.
        holder.itemView.setActivated(current);
        // Rows other than the current one are treated as Stopped, which hides their mark.
        // Preparing shows the play mark like Playing, so a track that is still buffering already
        // looks as if it is playing.
        AudioService.PlayerState state = current ? playlist.playerState : AudioService.PlayerState.Stopped;
        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
            holder.playerState.setImageResource(R.drawable.ic_play_black_24dp);
            holder.playerState.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlayerState.Paused) {
            holder.playerState.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.playerState.setVisibility(View.VISIBLE);
        } else {
            holder.playerState.setVisibility(View.GONE);
        }
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView playerState;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            playerState = (ImageView) row.findViewById(R.id.player_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's present position in the data, which can be
            // RecyclerView.NO_POSITION (-1) while a change is still waiting for layout; the page
            // receives it unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

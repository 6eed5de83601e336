/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the current
 * playlist, and each Row forwards taps and context-menu requests to the two listeners along with
 * its adapter position. setPlaylist swaps the data and redraws every row; a change inside the same
 * playlist object, such as a new player state, shows only after someone outside calls a notify
 * method.
 */
package com.mivorio.dev842139.app995173;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout it is given: title, description, and for the current
 * track whether it plays. A tap selects a track and a long press opens its context menu.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Row> {

    interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    interface OnContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null: the adapter then shows no rows and getItem returns null.
     */
    private Playlist playlist;

    TrackListAdapter(Context context, OnTrackSelectedListener selectedListener, OnContextMenuListener contextMenuListener,
                     Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in length and order.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself; the parent is still
        // passed so the layout's params resolve against it.
        return new Row(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // No null check is needed here: binding happens only for positions below getItemCount,
        // which is 0 while playlist is null.
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        int state = 0;
        // Only the current track gets a status, Playing or Paused text from the player state and
        // otherwise the plain current-track text; every other row gets 0.
        if (playlist.isCurrentIndex(position)) {
            state = playlist.playerState == AudioService.PlaybackState.Playing ? R.string.row_playing
                    : playlist.playerState == AudioService.PlaybackState.Paused ? R.string.row_paused : R.string.row_current;
        }
        // Setting "" for state 0 also clears status text left behind on a recycled row.
        row.status.setText(state != 0 ? row.itemView.getContext().getString(state) : "");
    }

    final class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            status = view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row is being
            // removed or before a data change has been laid out, and the listener receives that -1
            // unchanged.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The listener adds the items for this position; it may likewise receive NO_POSITION.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

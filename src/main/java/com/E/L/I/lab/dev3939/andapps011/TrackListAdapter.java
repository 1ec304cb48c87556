/*
 * Binds RecyclerView rows to a Playlist. At bind time, each row's text comes from playlist.get and
 * its bold and activated state from isCurrent. A holder's tap and context-menu handlers are
 * attached once, when the holder is created. They read the holder's adapter position only when
 * they fire, so they follow the row after rebinding.
 */
package com.E.L.I.lab.dev3939.andapps011;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one title per row, with the current track in bold. A tap selects
 * the track; a long press opens the activity's context menu for it.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    /**
     * The index can be RecyclerView.NO_POSITION (-1) if the row left the adapter before the tap
     * was handled.
     */
    public interface ItemClickListener {
        void onTrackSelected(int index);
    }

    /**
     * Fills the menu for the row at this adapter position; the same -1 case applies.
     */
    public interface ItemContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.track_row_title);
        }
    }

    /**
     * Assigning this field directly does not redraw any rows; setPlaylist also notifies the view.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;

    /**
     * A null playlist shows no rows. Null listeners make taps and long presses do nothing.
     */
    public TrackListAdapter(Context context, ItemClickListener clickListener,
                            ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes the whole list, since the new playlist may differ in length and order.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, but the row is not attached here; RecyclerView
        // attaches it itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read now, not when the holder is created, because the holder
                    // is reused for other rows.
                    clickListener.onTrackSelected(holder.getAdapterPosition());
                }
            }
        });
        // The menu is built as the activity's context menu, so its choice reaches
        // onContextItemSelected; the listener puts the position in each item's id.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    /**
     * A track without a title shows its uri.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null playlist or a null item leaves the row's text empty.
        AudioItem item = (playlist != null ? playlist.get(position) : null);
        String text = null;
        if (item != null) {
            text = (item.title != null && item.title.length() > 0 ? item.title : item.uri);
        }
        boolean current = (playlist != null && playlist.isCurrent(position));
        holder.titleView.setText(text);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Activation lets a state-based row background mark the current track as well.
        holder.itemView.setActivated(current);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }
}

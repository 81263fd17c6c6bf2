/*
 * Feeds a RecyclerView from a Playlist. Each row shows the title, or the uri when there is none,
 * and a description that is hidden when empty. The row at the playlist's current index is marked
 * selected, and is highlighted in bold while the player is not stopped. Clicks and context-menu
 * requests are forwarded with the row's adapter position, and setPlaylist swaps the list and
 * redraws every row.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item (title and description). The current track stands out while its
 * playlist is not stopped.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu contextMenu, int position);
    }

    /**
     * Background of the current row while its playlist is not stopped; SELECTED_COLOR is used for
     * that row once stopped.
     */
    private static final int HIGHLIGHT_COLOR = 0x40808080;

    private static final int SELECTED_COLOR = 0x22808080;

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Not final so setPlaylist can replace it; a null playlist gives an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the item at the position, or null when the position is off the list
     */
    public AudioItem getItem(int position) {
        // isValidIndex guards the lookup, so a stale position gives null rather than an exception.
        if (playlist != null && playlist.isValidIndex(position)) {
            return playlist.getItem(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        // Listeners are set once per holder and read getAdapterPosition at click time, so they
        // follow the holder as it is rebound to other rows; while the list is changing the
        // position may be RecyclerView.NO_POSITION, and it is passed on as is.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onTrackClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        final String title = item != null ? item.title : null;
        final String description = item != null ? item.description : null;
        // Example: an item with title "" and uri "a.mp3" shows "a.mp3"; a null item shows "".
        holder.title.setText(title != null && title.length() > 0 ? title : (item != null ? item.uri : ""));
        holder.description.setText(description);
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        final boolean selected = playlist != null && playlist.getCurrentIndex() == position;
        // Example: with current index 2 and state Stopped, row 2 is selected with SELECTED_COLOR
        // and normal text; once playing it is activated, drawn with HIGHLIGHT_COLOR and bold.
        final boolean current = selected && playlist.playerState != AudioService.State.Stopped;
        holder.itemView.setSelected(selected);
        holder.itemView.setActivated(current);
        // Every row sets selected, activated, background and typeface both ways, because a
        // recycled view otherwise keeps the previous row's look.
        holder.itemView.setBackgroundColor(current ? HIGHLIGHT_COLOR : selected ? SELECTED_COLOR : 0);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            // The text views are looked up once per holder rather than on every bind.
            title = itemView.findViewById(R.id.audio_item_title);
            description = itemView.findViewById(R.id.audio_item_description);
        }
    }
}

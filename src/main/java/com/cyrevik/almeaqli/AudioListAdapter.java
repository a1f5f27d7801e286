/*
 * Binds each row to one track of the playlist held in the public playlist field. A row shows the
 * track's title, or its url when the title is null or empty. It gets the highlight colour when it
 * is the playlist's current index and playlist.state is Playing or Paused, a value AudioService
 * mirrors into its playlist on every state change. Row taps and long-press context menus go to the
 * two listeners with the row's adapter position, and either listener may be null.
 */
package com.cyrevik.almeaqli;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a {@link Playlist}, one title per row, and highlights the current track
 * while the playlist is playing or paused.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onTrackClicked(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private static final int HIGHLIGHT_COLOR = 0x6633B5E5;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Assigning this public field directly does not redraw any rows; setPlaylist also calls
     * notifyDataSetChanged.
     */
    public Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
                            ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never asked to bind one and can
        // use playlist without a null check.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        String text = "";
        // A null item at the position shows as an empty row.
        if (item != null) {
            // An untitled track shows its url.
            text = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.url;
        }
        holder.title.setText(text);
        boolean active = (playlist.state == AudioService.State.Playing) || (playlist.state == AudioService.State.Paused);
        // Rows are recycled, so the case without a highlight sets a transparent background
        // explicitly; otherwise a reused row could keep an earlier row's highlight.
        holder.itemView.setBackgroundColor(
                (active && playlist.isCurrentIndex(position)) ? HIGHLIGHT_COLOR : Color.TRANSPARENT);
    }

    /**
     * An inner class, so each holder can reach the adapter's click and menu listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.audio_row_title);
            view.setOnClickListener(this);
            // A long press opens this row's context menu.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition gives RecyclerView.NO_POSITION (-1) when the row has no
                // current position, and the listener receives that value as is.
                clickListener.onTrackClicked(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}

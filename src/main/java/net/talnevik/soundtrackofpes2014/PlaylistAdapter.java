/*
 * Binds a Playlist to RecyclerView rows: each row shows an item's title and description, and the
 * current item is drawn bold, activated and tinted. A tap reports the row's adapter position to
 * the item-selected listener. A long press lets the context-menu listener add entries for the
 * position bound at that time. updatePlaylist swaps the playlist and rebinds every row.
 */
package net.talnevik.soundtrackofpes2014;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the playlist: title and description, the current track marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemSelectedListener {
        void onPlaylistItemSelected(int position);
    }

    public interface OnContextMenuListener {
        void addContextMenuItems(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemSelectedListener itemSelectedListener;
    private final OnContextMenuListener contextMenuListener;
    public Playlist playlist;

    public PlaylistAdapter(Context context, OnItemSelectedListener itemSelectedListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemSelectedListener = itemSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void updatePlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since any row's text or current marker may differ in the new
        // playlist.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Only called for positions below getItemCount, which is 0 while playlist is null, so
        // playlist and item are non-null here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        // The style, activated state and background are set in both branches because a recycled
        // row may still carry the previous row's current-track look.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.playlist_current_row) : Color.TRANSPARENT);
        // A long press opens the activity's context menu; its choice reaches onContextItemSelected
        holder.itemView.setOnCreateContextMenuListener((menu, v, info) -> contextMenuListener.addContextMenuItems(menu, position));
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows.
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * An inner class rather than a static one, so the click lambda can reach the adapter's
     * listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            // The position is read at tap time, not at bind time, so it follows moves made since
            // binding; RecyclerView gives NO_POSITION (-1) for a row that is being removed.
            itemView.setOnClickListener(v -> itemSelectedListener.onPlaylistItemSelected(getAdapterPosition()));
        }
    }
}

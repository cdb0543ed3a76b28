/*
 * Shows a Playlist in a RecyclerView: the item count and items come from the playlist, which
 * setPlaylist can swap at any time. Each row's click and context-menu listeners are attached once,
 * when its holder is created. They ask the holder for its position only when fired, so a recycled
 * row reports the row it shows now to the screen's listeners.
 */
package com.sellarex.KicauBurungKolibri;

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
 * The rows of a screen's track list: each shows its track's title, and the current track is shown
 * in bold with the player's state. A tap and a long press (the context menu) go to the screen.
 */
class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the adapter position at tap time, which is RecyclerView.NO_POSITION when the row no
     * longer has one.
     */
    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ItemMenuListener {
        /** Fills the context menu of the row at the position (RecyclerView.NO_POSITION when it has none). */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    /**
     * Inflated for every row; it must contain views with android.R.id.text1 and android.R.id.icon,
     * which onBindViewHolder looks up.
     */
    private final int rowLayoutRes;
    /**
     * Replaced only through setPlaylist; while null the list shows no rows.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
                    Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new playlist may differ in size, titles and current
        // index.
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
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; one view type
        // serves every row.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Binding only happens while getItemCount is above 0, so playlist is not null here.
        boolean current = playlist.getCurrentIndex() == position;
        TextView title = holder.itemView.findViewById(android.R.id.text1);
        title.setText(item != null ? item.title : null);
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // 0 stays for rows that are not current and for other player states; setImageResource(0)
        // leaves the icon empty, which also clears a recycled row's old icon.
        int stateIcon = 0;
        if (current) {
            // Preparing already shows the play icon, before any sound starts.
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    stateIcon = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    stateIcon = android.R.drawable.ic_media_pause;
                    break;
                default:
                    break;
            }
        }
        ((ImageView) holder.itemView.findViewById(android.R.id.icon)).setImageResource(stateIcon);
    }
}

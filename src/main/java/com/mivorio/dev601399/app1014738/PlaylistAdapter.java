/*
 * Binds each track of a Playlist to a row inflated from the layout the caller passes. Each row
 * gets the track's title and description, and the current track's row is painted with a colour
 * read once at construction. Row listeners are attached once per holder, when the holder is
 * created. At event time they look up the holder's present adapter position, so they stay correct
 * as RecyclerView reuses holders for other rows. The playlist can be swapped at any time with
 * setPlaylist, and a null playlist shows as an empty list.
 */
package com.mivorio.dev601399.app1014738;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, the current one highlighted. A tap on a row tells the
 * click listener; a long press opens the row's context menu, which the context listener builds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
    public interface OnTrackClickListener
    {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextListener
    {
        void onBuildContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the two text views so binding does not search the row each time; the row layout must
     * contain row_title and row_description.
     */
    static final class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        TrackHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    private final int rowLayout;
    private final int currentColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextListener contextListener, Playlist playlist, int rowLayout)
    {
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.currentColor = ContextCompat.getColor(context, R.color.current_row);
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final TrackHolder holder = new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read when the tap happens rather than captured at creation,
                // because the holder is reused for other rows; it is -1 (RecyclerView.NO_POSITION)
                // if the row has left the adapter.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                contextListener.onBuildContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        // Only reached when getItemCount is above zero, which requires a non-null playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // 0 is transparent; setting it explicitly clears a highlight that a reused row may still
        // carry from an earlier current track.
        holder.itemView.setBackgroundColor(playlist.isCurrent(position) ? currentColor : 0);
    }
}

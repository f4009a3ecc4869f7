package com.velrorio.ahmed_diraniii;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description, and a play or pause mark on the current track. A tap and
 * a long press (context menu) are passed on with the row's position; the context menu of a
 * downloadable track also offers download and play, download, cancel and delete of the download, and each
 * row offers play, or pause, stop and start over on the current track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface PlaylistContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final PlaylistContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            PlaylistContextMenuListener contextMenuListener, Playlist playlist, @LayoutRes int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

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
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlaybackState.Stopped;
        holder.state.setVisibility(state == AudioService.PlaybackState.Stopped ? View.GONE : View.VISIBLE);
        holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextMenuListener.onCreateTrackContextMenu(menu, position);
            // The screens handle groups 11 (download and play), 12 (download), 13 (cancel the
            // download) and 19 (delete the download) for the track at the item id; a downloadable
            // track offers them here.
            AudioItem item = getItem(position);
            if (item != null && item.isCacheable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            // They also handle 14 (play), 16 (pause), 17 (stop) and 18 (start over): the current
            // track of the playing playlist offers pause while it plays, stop and start over while
            // it is not stopped, and any other row offers play.
            AudioService.PlaybackState state = playlist != null && playlist.isCurrentIndex(position)
                    ? playlist.playerState : AudioService.PlaybackState.Stopped;
            if (state == AudioService.PlaybackState.Stopped) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            } else {
                if (state == AudioService.PlaybackState.Playing) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_start_over);
            }
        }
    }
}

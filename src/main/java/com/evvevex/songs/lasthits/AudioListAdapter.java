/*
 * Binds each row's title and description from the playlist and colours the row at the playlist's
 * current index, clearing the colour on every other row. Taps and long-press context menus are
 * passed back to the two listeners as adapter positions, so the listeners map them to tracks
 * through the same playlist.
 */
package com.evvevex.songs.lasthits;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

   public interface TrackClickListener {
      void onTrackSelected(int trackIndex);
   }

   public interface TrackContextMenuListener {
      void onCreateTrackMenu(ContextMenu menu, int trackIndex);
   }

   Playlist playlist;
   private final Context context;
   private final TrackClickListener clickListener;
   private final TrackContextMenuListener menuListener;

   public AudioListAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener menuListener, Playlist playlist) {
      this.context = context;
      this.clickListener = clickListener;
      this.menuListener = menuListener;
      this.playlist = playlist;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      // Redraws every row, since both the items and the current-track mark may have changed.
      notifyDataSetChanged();
   }

   @Override
   public int getItemCount() {
      // A null playlist shows no rows, so onBindViewHolder never reaches playlist.getItem with it.
      return playlist == null ? 0 : playlist.size();
   }

   @Override
   public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
   }

   @Override
   public void onBindViewHolder(TrackHolder holder, int position) {
      AudioItem item = playlist.getItem(position);
      holder.title.setText(item.title);
      holder.description.setText(item.description);
      // Holders are recycled, so the transparent branch is needed to clear a row that last showed
      // the current track.
      holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
         ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
   }

   final class TrackHolder extends RecyclerView.ViewHolder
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
      public void onClick(View view) {
         // getAdapterPosition is -1 (NO_POSITION) while the adapter is updating; the listener
         // receives it as it is.
         clickListener.onTrackSelected(getAdapterPosition());
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
         menuListener.onCreateTrackMenu(menu, getAdapterPosition());
      }
   }
}

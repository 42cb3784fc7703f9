/*
 * Binds a Playlist to RecyclerView rows. The row count and the items are read live from the
 * playlist field, and setPlaylist swaps that field. onCreateViewHolder wires each row's tap and
 * long-press once per holder to the two listeners. The row position is looked up when the event
 * happens, not when the row is bound. onBindViewHolder fills the title and the current-track marks
 * each time a holder is reused. A null playlist gives zero rows and null items.
 */
package com.jalvazo.bot.lagugalaump3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, and the current track is marked, with
 * the play or pause sign while the service plays or pauses it. A tap goes to the click listener;
 * a long-press opens a context menu that the menu listener fills and whose choice reaches the
 * activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemMenuListener {
		void onCreateItemMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * May be null. Both getItemCount and getItem check for it, so onBindViewHolder is only reached
	 * while it is set.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemMenuListener menuListener,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, because the new list may differ in size, titles and current index.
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
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time, so a reused or moved holder reports its
				// present row. RecyclerView gives NO_POSITION (-1) while a data change is still
				// pending, and the listener receives that value as is.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The listener adds the items to the menu the row is building; the chosen item
				// then reaches the activity's onContextItemSelected.
				menuListener.onCreateItemMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		// This is set on every bind, not only for the current row, so a recycled holder that once
		// showed the current track loses the mark.
		holder.itemView.setActivated(current);
		// A Paused current row shows the pause sign. Any other state of the current row except
		// Stopped shows the play sign. A Stopped current row stays activated but gets no sign.
		if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
			holder.state.setImageResource(android.R.drawable.ic_media_pause);
		}
		else if (current && playlist.playerState != AudioService.PlaybackState.Stopped) {
			holder.state.setImageResource(android.R.drawable.ic_media_play);
		}
		else {
			// The icon is cleared because a recycled holder would otherwise keep the sign of the
			// row it showed before.
			holder.state.setImageDrawable(null);
		}
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final ImageView state;

		ViewHolder(View row) {
			super(row);
			// The row layout given to the constructor must contain row_title and row_state;
			// otherwise these stay null and onBindViewHolder fails on them.
			title = (TextView) row.findViewById(R.id.row_title);
			state = (ImageView) row.findViewById(R.id.row_state);
		}
	}
}

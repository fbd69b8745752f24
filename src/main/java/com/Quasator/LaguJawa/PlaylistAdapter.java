/*
 * Binds a Playlist to a RecyclerView. The adapter keeps the playlist by reference and reads it
 * afresh each time a row is bound, so titles and the activated row follow its current state. Each
 * RowHolder hooks its own row's tap and long press to the two optional listeners, reporting the
 * adapter position at the moment of the event.
 */
package com.Quasator.LaguJawa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist screens' list: one row (the screen's row layout, with title_text and
 * description_text) a track. The current track's row is activated, which its state icon follows.
 * A tap goes to the ItemClickListener; a long press opens the row's context menu, which the
 * ContextMenuListener fills and whose selection reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClicked(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu contextMenu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null, which shows an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the new playlist may differ in length, order and current track.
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
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// An item missing at that position gives blank texts rather than a crash.
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		// Set on every bind, true or false, because a recycled holder may still be activated from
		// the row it showed before; playlist is non-null here since a null one counts no rows.
		holder.itemView.setActivated(playlist.isCurrentTrack(position));
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			// The row layout must contain both IDs, or binding fails on a null view.
			title = (TextView) row.findViewById(R.id.title_text);
			description = (TextView) row.findViewById(R.id.description_text);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (clickListener != null) {
				// The position is read at tap time and can be RecyclerView.NO_POSITION (-1) while
				// the row is being removed or laid out; Playlist.getItem gives null for it.
				clickListener.onItemClicked(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null) {
				contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}
}

/*
 * Binds a Playlist to RecyclerView rows and turns row gestures into row indices. onBindViewHolder
 * fills each row from getItem and marks the playlist's current index, while each TrackViewHolder
 * forwards taps and context-menu requests with its adapter position. The context menu is built in
 * two passes over the same menu object, the screen's listener first and then addCacheEntries. All
 * rows share one playlist reference, which setPlaylist may swap.
 */
package com.welvirex.lagurohani;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. A tap on a row goes to the ItemClickListener; a long press
 * opens the row's context menu, which the ContextMenuListener fills first (track info, ringtone,
 * share: groups 1 to 6). For a track that can be cached the adapter then adds the playback and
 * cache entries (groups 11 to 19), which the screen handles in onContextItemSelected. Every
 * entry's item id is the row index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int index);
	}

	/**
	 * Runs before addCacheEntries, so the listener's entries come first in the menu.
	 */
	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * The only mutable state; null means no rows, since getItemCount then reports 0.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// No finer change is known when the whole playlist is replaced, so every row is rebound.
		notifyDataSetChanged();
	}

	/** The track of a row, or null for an index out of range. */
	public AudioItem getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself later.
		return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int index) {
		AudioItem item = getItem(index);
		String title = item != null ? item.title : null;
		String description = item != null ? item.description : null;

		// A track without a title shows its uri instead: a title of "" and a uri of "a.mp3" shows
		// "a.mp3". A missing item shows no text.
		holder.title.setText(TextUtils.isEmpty(title) && item != null ? item.uri : title);
		holder.description.setText(description);
		// GONE lets the row collapse when there is no description.
		holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
		// INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or not
		// the row is current.
		holder.nowPlaying.setVisibility(playlist.isCurrentIndex(index) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Adds the entries of a track that can be cached: pause and stop on the current track, play on
	 * any other; reset position; download and play, download, cancel download, delete download.
	 */
	void addCacheEntries(ContextMenu menu, int index) {
		AudioItem item = getItem(index);

		// Tracks that cannot be cached get nothing here, leaving only the listener's entries.
		if (item == null || !item.isDownloadable())
			return;

		// Either play, or pause and stop, depending on whether this row is the playlist's current
		// track.
		if (playlist.isCurrentIndex(index)) {
			menu.add(16, index, 0, R.string.audio_context_menu_pause);
			menu.add(17, index, 0, R.string.audio_context_menu_stop);
		} else {
			menu.add(14, index, 0, R.string.audio_context_menu_play);
		}

		menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
		menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
		menu.add(12, index, 0, R.string.audio_context_menu_download);
		menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
		menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView nowPlaying;

		TrackViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			nowPlaying = (ImageView) row.findViewById(R.id.row_now_playing);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at click time, so a row that moved after binding still reports
			// its present index.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int index = getAdapterPosition();
			contextMenuListener.onCreateTrackContextMenu(menu, index);
			addCacheEntries(menu, index);
		}
	}
}

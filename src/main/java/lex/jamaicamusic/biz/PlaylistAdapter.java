/*
 * A list adapter over the screen's Playlist. getView reuses or inflates a row, fills in the title
 * and description, and shows the indicator only on the current track, and only while the screen is
 * playing this playlist and the player is playing or paused. setPlaylist swaps the backing list
 * and redraws, and a null playlist gives an empty list.
 */
package lex.jamaicamusic.biz;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** The screen's rows: each track's title and description, and an indicator on the current one. */
class PlaylistAdapter extends BaseAdapter {
	private final Audio45272 activity;
	private Playlist playlist;

	PlaylistAdapter(Audio45272 activity, Playlist playlist) {
		this.activity = activity;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(activity).inflate(R.layout.playlist_item, parent, false);
		AudioItem item = getItem(position);
		((TextView) view.findViewById(R.id.item_title)).setText(item.getTitle());
		((TextView) view.findViewById(R.id.item_description)).setText(item.getDescription());
		// With no bound player the state counts as Idle, so no indicator shows.
		PlayerState state = activity.audioService != null ? activity.audioService.getState() : PlayerState.Idle;
		boolean current = activity.isPlayingPlaylist() && playlist.isCurrentIndex(position)
				&& (state == PlayerState.Playing || state == PlayerState.Paused);
		view.findViewById(R.id.item_indicator).setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}

/*
 * A fluent builder. Setters record the id, the modes and the activity class, addTracks appends
 * items from four parallel resource arrays, and build copies all of it into a new Playlist.
 * Setters and addTracks may be called in any order before build, and each build call makes a fresh
 * Playlist from the same recorded items.
 */
package lex.jamaicamusic.biz;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/** Builds a screen's playlist, optionally with the tracks of its resource arrays. */
public class PlaylistBuilder {
	private String id;
	private PlaylistUpdateMode updateMode = PlaylistUpdateMode.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String activityClassName;
	private final List<AudioItem> items = new ArrayList<>();

	/**
	 * The context is not used here; addTracks takes its own.
	 */
	public PlaylistBuilder(Context context) {
	}

	public PlaylistBuilder setId(String id) {
		this.id = id;
		return this;
	}

	/** One item per entry of the Audio45272_track_files/_titles/_descriptions/_types arrays. */
	public PlaylistBuilder addTracks(Context context) {
		Resources resources = context.getResources();
		String[] files = resources.getStringArray(R.array.Audio45272_track_files);
		String[] titles = resources.getStringArray(R.array.Audio45272_track_titles);
		String[] descriptions = resources.getStringArray(R.array.Audio45272_track_descriptions);
		String[] types = resources.getStringArray(R.array.Audio45272_track_types);
		// The files array sets the count, so the other three arrays must be at least as long, and
		// each type must be an AudioSource name, or valueOf throws.
		for (int i = 0; i < files.length; i++)
			items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioSource.valueOf(types[i])));
		return this;
	}

	public PlaylistBuilder setUpdateMode(PlaylistUpdateMode updateMode) {
		this.updateMode = updateMode;
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	public PlaylistBuilder setActivityClassName(String activityClassName) {
		this.activityClassName = activityClassName;
		return this;
	}

	public Playlist build() {
		Playlist playlist = new Playlist(id);
		for (AudioItem item : items)
			playlist.addItem(item);
		playlist.setUpdateMode(updateMode);
		playlist.setPlaylistMode(playlistMode);
		playlist.setRepeatMode(repeatMode);
		playlist.setActivityClassName(activityClassName);
		// The shuffle runs after every item is added, so the order covers all indices and starts
		// at index 0, which addItem made current.
		if (playlistMode == PlaylistMode.SHUFFLE)
			playlist.shuffle();
		return playlist;
	}
}

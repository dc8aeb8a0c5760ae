package lex.jamaicamusic.biz;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the current track, the shuffle and repeat modes and the state of
 * the player that plays them. Shared by the screen and the player service, so it is touched on the
 * main thread only.
 */
public class Playlist {
	private final String id;
	private final List<AudioItem> items = new ArrayList<>();
	/** The play order that SHUFFLE mode follows: a permutation of the item indices. */
	private final List<Integer> shuffleOrder = new ArrayList<>();
	/**
	 * -1 means no current track; it stays -1 only while the list is empty.
	 */
	private int currentIndex = -1;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState playerState = PlayerState.Idle;
	private PlaylistUpdateMode updateMode = PlaylistUpdateMode.AUTOMATIC;
	private String activityClassName;
	/** When the items were expanded from the resource arrays (ms since the epoch), 0 if never. */
	private long expandedTime;

	public Playlist(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void addItem(AudioItem item) {
		// The new index joins the end of the play order, so in SHUFFLE mode new items play last
		// until the next shuffle.
		shuffleOrder.add(items.size());
		items.add(item);
		if (currentIndex == -1)
			currentIndex = 0;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The URI of item index, which is its key in the audio cache. */
	public String getEntry(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	/**
	 * Returns the first match, so a URI listed twice always finds the earlier item; -1 if none.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).getUri().equals(uri))
				return i;
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An index out of range is ignored and the current track stays.
		if (isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even while there is no current track.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The folder under the assets that holds this playlist's asset tracks. */
	public String getAudioFolder() {
		return "audio";
	}

	/**
	 * Moves to the next track of the play order. A track that ended by itself is replayed in
	 * ONE_TRACK mode; past the last track ALL_TRACKS wraps to the first. Returns false, without
	 * moving, when there is no next track.
	 */
	public boolean next(NextTrigger trigger) {
		if (items.isEmpty())
			return false;
		// A MANUAL next still moves on in ONE_TRACK mode.
		if (trigger == NextTrigger.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		// A position in the play order, not an item index: in SHUFFLE with order [2,0,1] and
		// current 0, position 1 leads to item 1.
		int position = orderPosition() + 1;
		// Past the end, OFF and ONE_TRACK stop without moving.
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = orderIndex(position);
		return true;
	}

	/** Moves to the previous track of the play order; ALL_TRACKS wraps from the first to the last. */
	public boolean previous() {
		if (items.isEmpty())
			return false;
		// Unlike next, ONE_TRACK gives no replay here; previous always moves back when it can.
		int position = orderPosition() - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = items.size() - 1;
		}
		currentIndex = orderIndex(position);
		return true;
	}

	private int orderPosition() {
		// In SHUFFLE mode this is a linear search of the order.
		return playlistMode == PlaylistMode.SHUFFLE ? shuffleOrder.indexOf(currentIndex) : currentIndex;
	}

	private int orderIndex(int position) {
		return playlistMode == PlaylistMode.SHUFFLE ? shuffleOrder.get(position) : position;
	}

	/** Shuffles the play order so that it starts at the current track. */
	public void shuffle() {
		// Only the play order changes; the items and currentIndex stay as they are.
		Collections.shuffle(shuffleOrder);
		// Putting the current track first lets next reach every other track before the end: order
		// [3,1,0,2] with current 0 becomes [0,1,3,2].
		if (currentIndex != -1)
			Collections.swap(shuffleOrder, 0, shuffleOrder.indexOf(currentIndex));
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares the shuffle orders only, whatever mode either playlist is in.
		return other != null && shuffleOrder.equals(other.shuffleOrder);
	}

	/** The same playlist, though perhaps another copy of it (a reloaded one, say). */
	public boolean isSameAs(Playlist other) {
		// The id on this side must not be null.
		return other != null && id.equals(other.id);
	}

	public boolean isIdentical(Object other) {
		// Reference identity, unlike isSameAs.
		return this == other;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode playlistMode) {
		// currentIndex stays, and the play position is recomputed from it in the new mode.
		this.playlistMode = playlistMode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	public PlaylistUpdateMode getUpdateMode() {
		return updateMode;
	}

	public void setUpdateMode(PlaylistUpdateMode updateMode) {
		this.updateMode = updateMode;
	}

	public String getActivityClassName() {
		return activityClassName;
	}

	public void setActivityClassName(String activityClassName) {
		this.activityClassName = activityClassName;
	}

	public long getExpandedTime() {
		return expandedTime;
	}

	public void setExpandedTime(long expandedTime) {
		this.expandedTime = expandedTime;
	}

	/** True when the track types array holds a PLAYLIST entry, which must be fetched to expand. */
	public static boolean isExpandable(Context context) {
		// Compares against the enum name, so the array must spell PLAYLIST exactly.
		return Arrays.asList(context.getResources().getStringArray(R.array.Audio45272_track_types))
				.contains(AudioSource.PLAYLIST.name());
	}

	/** Playlists are shared by the screen and the player service: main thread only. */
	public static void checkState() {
		// Call it where a playlist is touched; it throws on any other thread.
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Playlists are used on the main thread only");
	}
}

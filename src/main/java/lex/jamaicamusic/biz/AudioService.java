/*
 * Keeps one lazily created MediaPlayer and a state that goes from Idle to Preparing, then Playing
 * or Paused, and to Stopped, mirrored into the current playlist by setState. playCurrent opens
 * tracks asynchronously; onPrepared then calls start(), which asks for audio focus before playing.
 * Completion and the NEXT action advance through the playlist's next(), and each stop path
 * releases focus and calls stopSelf, which only ends the service once no screen is bound.
 */
package lex.jamaicamusic.biz;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Plays a screen's playlist with a MediaPlayer. Bound screens call its members; the control
 * intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT) arrive through startService; every change is
 * broadcast (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
	private static final String ACTION = "lex.jamaicamusic.biz.audio.action.";
	private static final String BROADCAST = "lex.jamaicamusic.biz.broadcast.";
	private static final String EXTRA = "lex.jamaicamusic.biz.extra.";

	/**
	 * Created on first play and reused through reset for later tracks; released only in onDestroy.
	 */
	private MediaPlayer player;
	/**
	 * Set by a bound screen; PLAY, PREVIOUS and NEXT do nothing while it is null.
	 */
	private Playlist playlist;
	/** The track the player holds (kept after a stop), null before the first play. */
	private AudioItem item;
	private PlayerState state = PlayerState.Idle;
	/** A pause caused by a transient loss of audio focus, undone when focus returns. */
	private boolean resumePending;
	/**
	 * Built once on API 26 and later and reused, since abandoning focus needs the same request
	 * object.
	 */
	private AudioFocusRequest focusRequest;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder made with this service.
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as a restart can deliver, matches no action and only reaches the Idle
		// check below.
		String action = intent != null ? intent.getAction() : null;
		// Without a TRACK_INDEX extra PLAY uses the playlist's current index, or -1 when there is
		// no playlist, where play() returns at once.
		if (getPlayAction().equals(action))
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1));
		else if (getPauseAction().equals(action)) {
			// An explicit pause cancels any resume that a transient focus loss scheduled.
			resumePending = false;
			// pause() only acts while Playing, so a track still preparing is stopped instead.
			if (state == PlayerState.Preparing)
				stop();
			else
				pause();
		} else if (getStopAction().equals(action))
			stop();
		else if (getPreviousAction().equals(action) && playlist != null) {
			// At the start without ALL_TRACKS, previous restarts the current track.
			if (!playlist.previous() && isPrepared())
				seekTo(0);
			else
				playCurrent();
		} else if (getNextAction().equals(action) && playlist != null) {
			// At the end without ALL_TRACKS, next stops, as the end of the last track does.
			if (playlist.next(NextTrigger.MANUAL))
				playCurrent();
			else
				stop();
		}
		// A command that leaves the service Idle, with nothing ever played, stops it again at
		// once.
		if (state == PlayerState.Idle)
			stopSelf();
		return START_NOT_STICKY;
	}

	/** Resumes when paused on the track at index (or still loading or playing it), else plays it. */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		// The index is stored even when the same track is already loading or playing.
		playlist.setCurrentIndex(index);
		// Example: Paused on track 2 and PLAY for 2 resumes; Playing track 2 and PLAY for 2 does
		// nothing; PLAY for a track with another URI reopens.
		if (state == PlayerState.Paused && AudioItem.isSame(item, playlist.getCurrentItem()))
			start();
		else if ((state != PlayerState.Playing && state != PlayerState.Preparing) || !AudioItem.isSame(item, playlist.getCurrentItem()))
			playCurrent();
	}

	private void playCurrent() {
		item = playlist.getCurrentItem();
		// An empty current position stops playback rather than leaving the old track loaded.
		if (item == null) {
			stop();
			return;
		}
		// A new player starts Idle; a reused one is reset back to Idle because setDataSource is
		// only allowed in that state.
		if (player == null) {
			player = new MediaPlayer();
			// A partial wake lock keeps the CPU running during playback with the screen off; it
			// needs the WAKE_LOCK permission.
			player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else
			player.reset();
		// TRACK_CHANGED and the new text go out before opening, so screens update even when the
		// open then fails.
		send("TRACK_CHANGED", null, null);
		send("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getNowPlayingText());
		try {
			if (item.isAsset()) {
				// Asset URIs are relative to the playlist's audio folder inside the app's assets.
				AssetFileDescriptor fd = getAssets().openFd(playlist.getAudioFolder() + '/' + item.getUri());
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// MediaPlayer lets the caller close the descriptor once setDataSource returns.
					fd.close();
				}
			} else
				player.setDataSource(this, Uri.parse(item.getUri()));
			// Prepares in the background; onPrepared or onError ends the Preparing state.
			player.prepareAsync();
			setState(PlayerState.Preparing);
		} catch (Exception e) {
			Log.w("AudioService", "Cannot play " + item.getUri(), e);
			// Any open failure, such as a missing asset, stops playback and broadcasts ERROR.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		start();
	}

	/** Starts the prepared player if audio focus is granted, else leaves it paused. */
	private void start() {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		int result;
		// API 26 and later use an AudioFocusRequest; older versions use the stream-based call with
		// this service as listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusRequest == null)
				focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
						.setOnAudioFocusChangeListener(this).build();
			result = audioManager.requestAudioFocus(focusRequest);
		} else
			result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// A refused request leaves the prepared track Paused, so a later PLAY can start it.
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			player.start();
			setState(PlayerState.Playing);
		} else
			setState(PlayerState.Paused);
	}

	private void pause() {
		// Only a playing track is paused; in other states this does nothing and sends no
		// broadcast.
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		// The player is reset, not released, so the next track reuses it; item stays set for
		// getNowPlayingText.
		if (player != null)
			player.reset();
		abandonFocus();
		resumePending = false;
		setState(PlayerState.Stopped);
		// Ends the service only when no screen is bound; bound screens keep it alive in Stopped.
		stopSelf();
	}

	private void fail() {
		stop();
		// Sent after stop's STATE_CHANGED, so screens see Stopped before the error text.
		send("ERROR", "ERROR_MESSAGE", getString(R.string.error_playing));
	}

	private void abandonFocus() {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusRequest != null)
				audioManager.abandonAudioFocusRequest(focusRequest);
		} else
			audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When next() reports no further track, playback stops.
		if (playlist != null && playlist.next(NextTrigger.TRACK_ENDED))
			playCurrent();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w("AudioService", "MediaPlayer error " + what + ", " + extra);
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			// Gain resumes only a pause made for a transient loss; a pause by the user stays
			// paused.
			if (resumePending && state == PlayerState.Paused)
				start();
			resumePending = false;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && state == PlayerState.Playing) {
			// Only a playing track gets a pending resume; a transient loss while paused or
			// preparing changes nothing.
			pause();
			resumePending = true;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			// A permanent loss pauses without scheduling a resume; other changes, such as a loss
			// that allows ducking, are ignored.
			pause();
			resumePending = false;
		}
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			// Nulled after release so no later call touches a released player.
			player = null;
		}
		abandonFocus();
		super.onDestroy();
	}

	private void setState(PlayerState newState) {
		state = newState;
		// Keeps the playlist's stored player state equal to this one, so a saved playlist records
		// it.
		if (playlist != null)
			playlist.setPlayerState(newState);
		send("STATE_CHANGED", "STATE", newState.name());
	}

	private void send(String name, String extra, Object value) {
		Intent intent = new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
		// Integers go as int extras, as with SEEK_POSITION, and anything else with a name as a
		// String; a null extra name sends the action alone, as TRACK_CHANGED does.
		if (value instanceof Integer)
			intent.putExtra(EXTRA + extra, (Integer) value);
		else if (extra != null)
			intent.putExtra(EXTRA + extra, (String) value);
		sendBroadcast(intent);
	}

	/** Re-sends the state and the now-playing text so bound screens redraw. */
	public void refresh() {
		send("STATE_CHANGED", "STATE", state.name());
		send("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getNowPlayingText());
	}

	public void seekTo(int position) {
		// Seeking needs a prepared player; otherwise there is no seek and no broadcast.
		if (isPrepared()) {
			player.seekTo(position);
			send("POSITION_CHANGED", "SEEK_POSITION", position);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Copies the current state into the new playlist at once rather than waiting for the next
		// change.
		this.playlist = playlist;
		if (playlist != null)
			playlist.setPlayerState(state);
	}

	/**
	 * Lets a screen mark a pause as one that a focus gain should undo.
	 */
	public void setResumePending(boolean resumePending) {
		this.resumePending = resumePending;
	}

	public AudioItem getCurrentItem() {
		return item;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isIdle() {
		return state == PlayerState.Idle;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** True while the player holds a prepared track: playing or paused. */
	public boolean isPrepared() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public String getNowPlayingText() {
		if (item == null)
			return getString(R.string.no_track);
		String title = item.getTitle();
		// Falls back to the URI when the title is null or empty.
		return title != null && title.length() > 0 ? title : item.getUri();
	}

	public RepeatMode getRepeatMode() {
		// Without a playlist these getters report OFF and SEQUENTIAL.
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null)
			playlist.setRepeatMode(mode);
	}

	public PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	/** Milliseconds, -1 when not prepared. */
	public int getDuration() {
		// Guarded because MediaPlayer reports duration and position only once prepared.
		return isPrepared() ? player.getDuration() : -1;
	}

	/** Milliseconds, -1 when not prepared. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}
}

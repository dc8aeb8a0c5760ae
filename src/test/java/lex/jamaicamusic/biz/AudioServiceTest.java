/*
 * Checks AudioService's playback rules on a service built by Robolectric, with every track
 * reported as 3000 ms long. A receiver turns each STATE_CHANGED and ERROR broadcast into a string
 * in got, so tests compare the sequence of broadcasts. send delivers an action with a track index
 * to onStartCommand and runs pending main-looper work. idle advances the looper clock to fire
 * track ends and scheduled errors.
 */
package lex.jamaicamusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The player service's rules, with Robolectric's MediaPlayer (3 s tracks). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String B = "lex.jamaicamusic.biz.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	/** STATE_CHANGED states and ERROR messages, in order, as a bound screen receives them. */
	private final List<String> got = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
		filter.addAction(B + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra("lex.jamaicamusic.biz.extra.STATE");
				got.add(state != null ? state : intent.getStringExtra("lex.jamaicamusic.biz.extra.ERROR_MESSAGE"));
			}
		}, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
		// Builds playlist x from the app's tracks and gives it to the service, so track indexes
		// refer to its rows.
		playlist = new PlaylistBuilder(app).setId("x").addTracks(app).build();
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		// The track index travels in the TRACK_INDEX extra.
		service.onStartCommand(new Intent(action).putExtra("lex.jamaicamusic.biz.extra.TRACK_INDEX", index), 0, 1);
		idle(0);
	}

	private void idle(long ms) {
		// Advancing the clock by a track's 3000 ms completes that track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String last() {
		return got.get(got.size() - 1);
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		assertTrue(service.isIdle());
		send(service.getPlayAction(), 0);
		assertEquals("Playing", last());
		assertEquals(PlayerState.Playing, playlist.getPlayerState());
		assertEquals("Kingston Morning", service.getNowPlayingText());

		service.setRepeatMode(RepeatMode.ONE_TRACK);
		got.clear();
		idle(3000);
		// Under ONE_TRACK, the end of track 0 prepares and plays the same track again, with no
		// Stopped in between.
		assertEquals("[Preparing, Playing]", got.toString());
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		// Starting at index 2, the track end under ALL_TRACKS moves playback to index 0, which
		// keeps playing.
		send(service.getPlayAction(), 2);
		idle(3000);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		idle(3000);
		assertEquals("Stopped", last());
		assertTrue(service.isStopped());
		// Once stopped at a track end with repeat off, the position reads -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void playOfPausedTrackResumes() {
		send(service.getPlayAction(), 1);
		idle(1000);
		send(service.getPauseAction(), -1);
		assertEquals("Paused", last());
		got.clear();
		send(service.getPlayAction(), 1);
		// Playing the paused track resumes it: only Playing is broadcast, with no Preparing, and
		// the position stays at or past 1000 ms.
		assertEquals("[Playing]", got.toString());
		assertTrue(service.getPosition() >= 1000);
	}

	@Test
	public void playerErrorsBroadcastErrorAndStop() {
		String message = app.getString(R.string.error_playing);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
			info.scheduleErrorAtOffset(500, 1, 0);
			return info;
		});
		send(service.getPlayAction(), 0);
		idle(500);
		// An error scheduled 500 ms in broadcasts Stopped, then the error_playing message, after
		// the normal start.
		assertEquals("[Preparing, Playing, Stopped, " + message + "]", got.toString());
		assertTrue(service.isStopped());

		// A missing asset fails in setDataSource.
		got.clear();
		playlist.addItem(new AudioItem("missing.wav", "Missing", null, AudioSource.ASSET));
		// Index 3 is the added item; it fails before preparing, so only Stopped and the message
		// appear.
		send(service.getPlayAction(), 3);
		assertEquals("[Stopped, " + message + "]", got.toString());
	}

	@Test
	public void transientFocusLossPausesUntilGain() {
		send(service.getPlayAction(), 0);
		AudioManager.OnAudioFocusChangeListener focus =
				shadowOf(service.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
		// A transient loss pauses, and the following gain resumes playback.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(PlayerState.Paused, service.getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(PlayerState.Playing, service.getState());

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// With the pending flag cleared, a later gain leaves the player paused.
		service.setResumePending(false);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(PlayerState.Paused, service.getState());

		send(service.getPlayAction(), 0);
		// A permanent loss pauses, and a later gain does not resume.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(PlayerState.Paused, service.getState());
	}
}

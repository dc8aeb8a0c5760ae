/*
 * Drives the player screen end to end under Robolectric. Each test gets a fresh AppHost, which
 * creates the real AudioService and launches the activity. The test then acts through views, menus
 * and list rows, and checks both the service's state and the screen's text. Every helper settles
 * the host after acting, so started intents reach their services and main-looper work runs before
 * an assertion. Tracks last AppHost.TRACK_MILLIS (3000 ms), which sets the expected times.
 */
package lex.jamaicamusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The screen's jobs, run as a user runs them: launched by the host, driven by taps and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio45272Test {
	private AppHost host;
	private Audio45272 screen;

	@Before
	public void launch() throws Exception {
		host = new AppHost();
		screen = host.launch();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		host.settle();
	}

	/**
	 * performItemClick gets no row view and passes the position as the row id too.
	 */
	private void tapRow(int position) throws Exception {
		screen.getListView().performItemClick(null, position, position);
		host.settle();
	}

	/**
	 * Advances the main looper's clock by millis, firing delayed posts such as time refreshes,
	 * blinks and track ends, then settles.
	 */
	private void idleFor(long millis) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	private String text(int id) {
		return LaunchTest.text(screen, id);
	}

	private int current() {
		return host.player.getPlaylist().getCurrentIndex();
	}

	/**
	 * Reads the screen's saved preference under key, or null when unset.
	 */
	private String preference(String key) {
		return screen.getSharedPreferences("lex.jamaicamusic.biz.AudioActivity", 0).getString(key, null);
	}

	@Test
	public void tappedRowPlays() throws Exception {
		tapRow(2);
		assertEquals(2, current());
		assertEquals(PlayerState.Playing, host.player.getState());
		assertEquals("Montego Bay", text(R.id.track_title));
		// A 3000 ms track formats as 0:03: 3000 / 1000 = 3 seconds, 0 minutes.
		assertEquals("0:03", text(R.id.time_total));
		View row = screen.getListAdapter().getView(2, null, screen.getListView());
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_indicator).getVisibility());
	}

	@Test
	public void controlButtonsAndMenuStop() throws Exception {
		click(R.id.pause);
		assertEquals(PlayerState.Paused, host.player.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(PlayerState.Playing, host.player.getState());
		click(R.id.next);
		assertEquals(1, current());
		assertEquals("Blue Mountain", text(R.id.track_title));
		click(R.id.prev);
		assertEquals(0, current());
		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, host.player.getState());
		assertEquals("0:00", text(R.id.time_current));

		// While the service plays another playlist, next only moves this list's current row.
		host.player.setPlaylist(new Playlist("another"));
		click(R.id.next);
		assertEquals(1, screen.playlist.getCurrentIndex());
	}

	@Test
	public void seekBarSeeksAndTimeRefreshesOrBlinks() throws Exception {
		idleFor(1000);
		assertEquals("0:01", text(R.id.time_current));
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag does, asking for 2000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		host.settle();
		// The 100 ms tolerance allows the position to move a little while the host settles.
		assertEquals(2000, host.player.getPosition(), 100);
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		// Paused, the time view toggles at each delayer delay: with these steps it is hidden after
		// the first 500 ms and shown again after the next.
		idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void shuffleBoxAndMenu() throws Exception {
		click(R.id.indicator_shuffle_box);
		// The box turns shuffle on in the service's playlist, toasts it and saves the mode under
		// PLAYLIST_MODE.
		assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
		assertEquals(PlaylistMode.SHUFFLE, host.player.getPlaylist().getPlaylistMode());
		assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
		menu(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, host.player.getPlaylist().getPlaylistMode());
		assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));
	}

	@Test
	public void repeatBoxCyclesAndTrackEndFollowsIt() throws Exception {
		// Each tap moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
		// and saves it under REPEAT_MODE.
		click(R.id.indicator_repeat_box);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
		click(R.id.indicator_repeat_box);
		assertEquals("OFF", preference("REPEAT_MODE"));

		menu(R.id.repeat_mode_all);
		tapRow(2);
		// Under ALL_TRACKS, the end of row 2 moves playback to row 0 and keeps playing; under OFF
		// the same end stops the player.
		idleFor(AppHost.TRACK_MILLIS);
		assertEquals(0, current());
		assertEquals(PlayerState.Playing, host.player.getState());
		menu(R.id.repeat_mode_off);
		tapRow(2);
		idleFor(AppHost.TRACK_MILLIS);
		assertEquals(PlayerState.Stopped, host.player.getState());
	}

	@Test
	public void shareDescribesTheTrack() throws Exception {
		menu(R.id.share);
		// The options-menu share describes the current track, row 0, by title alone when it has no
		// artist, album or year.
		assertEquals("Listening to Kingston Morning", sharedText(shadowOf(screen).getNextStartedActivity()));

		AudioItem item = screen.playlist.getItem(1);
		item.setArtist("Band");
		item.setYear("2001");
		// The album appears in the parentheses when the artist is null; the year follows after a
		// comma.
		assertEquals("Listening to Blue Mountain (Band, 2001)", shareRow(1));
		item.setArtist(null);
		item.setAlbum("Disc");
		assertEquals("Listening to Blue Mountain (Disc, 2001)", shareRow(1));
	}

	/**
	 * Calls the context-menu handler directly with an item whose id is the row position and whose
	 * group is 4.
	 */
	private String shareRow(int position) {
		RoboMenuItem share = new RoboMenuItem(position);
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		return sharedText(shadowOf(screen).getNextStartedActivity());
	}

	private static String sharedText(Intent intent) {
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void aboutDialogAndRotationKeepPlayback() throws Exception {
		menu(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Version 4.1.1", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		click(R.id.next);

		// Recreating the activity, as a rotation does, must leave the service playing and bring
		// back the current row, its title and the open about dialog.
		host.controller.recreate();
		host.settle();
		screen = host.controller.get();
		assertEquals(PlayerState.Playing, host.player.getState());
		assertEquals(1, screen.playlist.getCurrentIndex());
		assertEquals("Blue Mountain", text(R.id.track_title));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void playerErrorShowsInTitle() throws Exception {
		// An error scheduled 500 ms into every track stops the service, and the screen shows the
		// error text where the title goes.
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
		failing.scheduleErrorAtOffset(500, 1, 0);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> failing);
		tapRow(1);
		idleFor(500);
		assertEquals(PlayerState.Stopped, host.player.getState());
		assertEquals("Unable to play this track", text(R.id.track_title));
	}
}

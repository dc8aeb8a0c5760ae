package lex.jamaicamusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that next/previous, shuffle and the time display rest on. */
public class PlaylistTest {
	private static Playlist playlist(RepeatMode repeatMode, int current) {
		Playlist playlist = new Playlist("test");
		for (int i = 0; i < 3; i++)
			playlist.addItem(new AudioItem("track" + i + ".wav", "Track " + i, "", AudioSource.ASSET));
		playlist.setRepeatMode(repeatMode);
		playlist.setCurrentIndex(current);
		return playlist;
	}

	@Test
	public void nextAndPreviousFollowRepeatMode() {
		Playlist off = playlist(RepeatMode.OFF, 2);
		assertFalse(off.next(NextTrigger.TRACK_ENDED));
		assertEquals(2, off.getCurrentIndex());
		off.setCurrentIndex(0);
		assertFalse(off.previous());
		assertEquals(0, off.getCurrentIndex());

		Playlist all = playlist(RepeatMode.ALL_TRACKS, 2);
		assertTrue(all.next(NextTrigger.MANUAL));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());

		Playlist one = playlist(RepeatMode.ONE_TRACK, 1);
		assertTrue(one.next(NextTrigger.TRACK_ENDED));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.next(NextTrigger.MANUAL));
		assertEquals(2, one.getCurrentIndex());
	}

	@Test
	public void shuffleModeFollowsTheShuffledOrder() {
		List<Integer> reversed = Arrays.asList(2, 1, 0);
		for (int attempt = 0; attempt < 100; attempt++) {
			Playlist playlist = playlist(RepeatMode.ALL_TRACKS, 0);
			playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
			playlist.shuffle();
			List<Integer> visited = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				playlist.next(NextTrigger.MANUAL);
				visited.add(playlist.getCurrentIndex());
			}
			assertTrue(visited.containsAll(Arrays.asList(0, 1, 2)));
			if (visited.equals(reversed))
				return;
		}
		throw new AssertionError("the play order never left the sequential one");
	}

	@Test
	public void timesShowAsMinutesAndSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("1:23", TimeFormatter.format(83999));
		assertEquals("10:05", TimeFormatter.format(605000));
	}
}

/*
 * Checks the `Playlist` navigation rules under each repeat mode, the visiting order after a
 * shuffle, and the minutes:seconds form that `TimeFormatter` produces.
 */
package lex.jamaicamusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules that next/previous, shuffle and the time display rest on. */
public class PlaylistTest {
	/**
	 * Builds three tracks, "track0.wav" to "track2.wav" titled "Track 0" to "Track 2", then
	 * applies the repeat mode and current index.
	 */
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
		// With repeat off, `next` from the last index returns false and leaves the index at 2;
		// `previous` from 0 does the same at index 0.
		assertFalse(off.next(NextTrigger.TRACK_ENDED));
		assertEquals(2, off.getCurrentIndex());
		off.setCurrentIndex(0);
		assertFalse(off.previous());
		assertEquals(0, off.getCurrentIndex());

		Playlist all = playlist(RepeatMode.ALL_TRACKS, 2);
		// ALL_TRACKS wraps both ways: `next` goes from 2 to 0, and `previous` from 0 to 2.
		assertTrue(all.next(NextTrigger.MANUAL));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());

		Playlist one = playlist(RepeatMode.ONE_TRACK, 1);
		// Under ONE_TRACK the trigger decides: a track ending repeats index 1, while a manual next
		// moves on to 2.
		assertTrue(one.next(NextTrigger.TRACK_ENDED));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.next(NextTrigger.MANUAL));
		assertEquals(2, one.getCurrentIndex());
	}

	@Test
	public void shuffleStartsAtTheCurrentTrackAndNextReachesEveryOther() {
		Set<List<Integer>> orders = new HashSet<>();
		for (int attempt = 0; attempt < 100; attempt++) {
			// Starting at index 1 with repeat off, the loop ends once `next` returns false, after
			// visiting 0 and 2 once each in some order.
			Playlist playlist = playlist(RepeatMode.OFF, 1);
			playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
			playlist.shuffle();
			List<Integer> visited = new ArrayList<>();
			while (playlist.next(NextTrigger.MANUAL))
				visited.add(playlist.getCurrentIndex());
			assertEquals(2, visited.size());
			assertTrue(visited.containsAll(Arrays.asList(0, 2)));
			orders.add(visited);
		}
		// If both orders were equally likely, 100 attempts would miss one with a chance of about 2
		// × 2⁻¹⁰⁰.
		assertEquals("both orders of the other tracks occur", 2, orders.size());
	}

	@Test
	public void timesShowAsMinutesAndSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 83999 ms is 83.999 s and shows as 1:23, so part-seconds are dropped, not rounded. 605000
		// ms is 10 min 5 s: seconds are padded to two digits, minutes are not.
		assertEquals("1:23", TimeFormatter.format(83999));
		assertEquals("10:05", TimeFormatter.format(605000));
	}
}

/*
 * Launches the app the way a user would and prints a plain-text picture of the screen. It then
 * checks that the list holds three rows, that the player is playing index 0, that the title view
 * shows the first row's title and that the pause control is visible. `describe` builds that
 * picture by asking the list adapter for each row view, then reading the now-playing views.
 */
package lex.jamaicamusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launches the app as a user does, lets the first track auto-play and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsPlaylistAndPlaysFirstTrack() throws Exception {
		AppHost host = new AppHost();
		// `launch` returns the started screen, and `host.player` is the player the checks read
		// from afterwards.
		Audio45272 screen = host.launch();
		System.out.println(describe(screen));

		ListAdapter rows = screen.getListAdapter();
		assertEquals(3, rows.getCount());
		assertEquals(PlayerState.Playing, host.player.getState());
		assertEquals(0, host.player.getPlaylist().getCurrentIndex());
		// The title view must equal the adapter's first item, which proves the track that
		// auto-played is the one at index 0.
		assertEquals(((AudioItem) rows.getItem(0)).getTitle(), text(screen, R.id.track_title));
		// A visible pause view is what `describe` prints as "[Pause]", so it stands for the
		// playing state.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	static String text(Audio45272 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** What the screen shows, as text. */
	static String describe(Audio45272 screen) {
		StringBuilder out = new StringBuilder("== ").append(screen.getSupportActionBar().getTitle()).append(" ==\n");
		ListAdapter rows = screen.getListAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Passing null as the reuse view makes the adapter build a fresh row each time, so the
			// picture does not depend on rows already laid out.
			View row = rows.getView(i, null, screen.getListView());
			// Rows whose indicator view is visible get " > ", the rest three spaces, so the titles
			// stay in one column.
			out.append(row.findViewById(R.id.item_indicator).getVisibility() == View.VISIBLE ? " > " : "   ")
					.append(((TextView) row.findViewById(R.id.item_title)).getText()).append(" - ")
					.append(((TextView) row.findViewById(R.id.item_description)).getText()).append('\n');
		}
		// Adds the last two lines: the current title, then "current / total   [Pause]", or
		// "[Play]" when the pause view is not visible.
		out.append("Now playing: ").append(text(screen, R.id.track_title)).append('\n')
				.append(text(screen, R.id.time_current)).append(" / ").append(text(screen, R.id.time_total)).append("   [")
				.append(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "Pause" : "Play").append("]");
		return out.toString();
	}
}

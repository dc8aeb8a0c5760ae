/*
 * Drives `Audio45272_PlaylistManager` as a started service, using EXPAND, LOAD and SAVE intents,
 * and checks the one broadcast each run sends back. It also checks the shared playlist behind
 * `setPlaylist`/`getPlaylist`, the stored status and the busy flag. A receiver registered before
 * each test collects the broadcasts; `run` clears them, starts the service and pumps the main
 * looper until a broadcast arrives. The tests cover an expand, save and load round trip, rejection
 * of a missing or too-old file, M3U and PLS parsing, expansion from a PLS file served over local
 * HTTP, and the screen refilling its list from the manager.
 */
package lex.jamaicamusic.biz;

import static lex.jamaicamusic.biz.Audio45272_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * `A` prefixes action names and `X` prefixes extra keys; a full name is the prefix plus a
	 * suffix such as "LOAD" or "FILENAME". The two prefixes differ in their middle segment.
	 */
	static final String A = "lex.jamaicamusic.biz.Audio45272.PlaylistManager.action.";
	static final String X = "lex.jamaicamusic.biz.PlaylistManager.extra.";
	static final String FILE = "test_playlist.json";
	/**
	 * Static, so `FakeArrays` instances made by Robolectric see what a test stored. Each resource
	 * id indexes it directly, so ids 0 to 3 pick the file, title, description and type.
	 */
	static String[] values; // array i = { values[i] }: files, titles, descriptions, types
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> received = new ArrayList<>();

	/**
	 * A static nested class, so it can be built without an enclosing test instance. `getArray(id)`
	 * returns a one-element array; for example, `getArray(0)` gives `{ values[0] }`, the playlist
	 * URL.
	 */
	public static class FakeArrays extends Audio45272_PlaylistManager {
		@Override
		String[] getArray(int resId) {
			return new String[] { values[resId] };
		}
	}

	@Before
	public void register() {
		IntentFilter filter = new IntentFilter();
		// Every outcome a run can report is listed here. Each action is `BROADCAST` plus the
		// suffix, and `run` strips the prefix back off.
		for (String a : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
			filter.addAction(BROADCAST + a);
		// An intent that carries categories matches only if the filter has all of them. Listing
		// `CATEGORY_DEFAULT` lets broadcasts tagged with it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				received.add(i);
			}
		}, filter);
	}

	String run(Class<? extends Audio45272_PlaylistManager> type, Intent intent) throws Exception {
		// Clearing first means the exactly-one check below counts only this run's broadcasts.
		received.clear();
		// `create()` does not deliver an intent, so `onStartCommand` is called by hand with start
		// id 1.
		Robolectric.buildService(type, intent).create().get().onStartCommand(intent, 0, 1);
		// Polls at most 2000 × 5 ms, about 10 s. Idling the main looper delivers broadcasts queued
		// there, and the loop stops at the first arrival.
		for (int i = 0; i < 2000 && received.isEmpty(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, received.size());
		// The busy flag must already be clear by the time the result broadcast is seen.
		assertFalse(isBusy(app));
		return received.get(0).getAction().substring(BROADCAST.length());
	}

	/**
	 * Also names the target file and sets save-after-expanding to true, so a successful expand
	 * writes `FILE` too.
	 */
	Intent expand(int files, int titles, int descriptions, int types) {
		return new Intent(A + "EXPAND").putExtra(X + "FILES_RES_ID", files).putExtra(X + "TITLES_RES_ID", titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", descriptions).putExtra(X + "TRACK_TYPES_RES_ID", types)
				.putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * `maxAge` goes into MAX_AGE_MILLISECS. `missingOrOldFileIsNotLoaded` shows that 0 accepts any
	 * age, while 86400000 (one day) rejects a file expanded two days earlier.
	 */
	String load(long maxAge) throws Exception {
		return run(Audio45272_PlaylistManager.class,
				new Intent(A + "LOAD").putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge));
	}

	String save(Playlist playlist) throws Exception {
		// The SAVE intent carries only a filename, so the playlist to save must first be made the
		// shared one.
		setPlaylist(playlist);
		return run(Audio45272_PlaylistManager.class, new Intent(A + "SAVE").putExtra(X + "FILENAME", FILE));
	}

	@Test
	public void expandSavesAndLoadRestores() throws Exception {
		Playlist empty = new Playlist("test");
		// Sets a non-default repeat mode on the empty playlist so the round trip can show that it
		// survives saving and loading.
		empty.setRepeatMode(RepeatMode.ALL_TRACKS);
		setPlaylist(empty);
		assertEquals("PLAYLIST_EXPANDED", run(Audio45272_PlaylistManager.class, expand(R.array.Audio45272_track_files,
				R.array.Audio45272_track_titles, R.array.Audio45272_track_descriptions, R.array.Audio45272_track_types)));
		Playlist expanded = getPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("track3.wav", expanded.getEntry(2));
		// The file exists after expanding alone because SAVE_AFTER_EXPANDING is true.
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.EXPANDED, getStatus(app));

		// Moving the current index after expanding makes the load have to return the saved state,
		// not the expanded one.
		expanded.setCurrentIndex(1);
		assertEquals("PLAYLIST_SAVED", save(expanded));
		assertEquals(PlaylistStatus.SAVED, getStatus(app));
		assertEquals("PLAYLIST_LOADED", load(86400000L));
		Playlist loaded = getPlaylist();
		// Loading installs a new object read back from the file, not the one that was saved.
		assertNotSame(expanded, loaded);
		assertEquals("test", loaded.getId());
		assertEquals(3, loaded.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(expanded.getEntry(i), loaded.getEntry(i));
			assertEquals(expanded.getItem(i).getTitle(), loaded.getItem(i).getTitle());
		}
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		// The expanded time is kept across the round trip, and the age check on load relies on it.
		assertEquals(expanded.getExpandedTime(), loaded.getExpandedTime());
	}

	@Test
	public void missingOrOldFileIsNotLoaded() throws Exception {
		// No file exists yet, so even with no age limit nothing loads.
		assertEquals("PLAYLIST_NOT_LOADED", load(0L));
		Playlist old = new Playlist("old");
		old.addItem(new AudioItem("track1.wav", "One", "", AudioSource.ASSET));
		// Expanded two days ago: a one-day limit rejects it, while 0 loads it.
		old.setExpandedTime(System.currentTimeMillis() - 2 * 86400000L);
		assertEquals("PLAYLIST_SAVED", save(old));
		assertEquals("PLAYLIST_NOT_LOADED", load(86400000L));
		assertEquals("PLAYLIST_LOADED", load(0L));
	}

	@Test
	public void parsesM3uAndPls() {
		// Comment lines and the blank line are skipped, leaving two URIs. Each item takes the
		// given default title "Radio", even though #EXTINF names "X".
		List<AudioItem> m3u = parseStreams("#EXTM3U\n#EXTINF:-1,X\nhttp://a/1\n\nhttp://a/2\n", "Radio", "Live");
		assertEquals(2, m3u.size());
		assertEquals("http://a/2 Radio", m3u.get(1).getUri() + " " + m3u.get(1).getTitle());
		// Each FileN gives a URI and TitleN overrides the default title. Entry 2 has no title, so
		// it falls back to "Radio"; CRLF line ends are accepted.
		List<AudioItem> pls = parseStreams(
				"[playlist]\r\nNumberOfEntries=2\r\nFile1=http://b/1\r\nTitle1=One\r\nFile2=http://b/2\r\nLength2=-1\r\n", "Radio", "Live");
		assertEquals(2, pls.size());
		assertEquals("http://b/1 One", pls.get(0).getUri() + " " + pls.get(0).getTitle());
		assertEquals("Radio", pls.get(1).getTitle());
	}

	@Test
	public void expandFetchesPlaylistEntries() throws Exception {
		// Port 0 asks for any free port, which is read back when building the URL below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/radio.pls", exchange -> {
			byte[] body = "[playlist]\nFile1=http://s/1\nTitle1=One\nFile2=http://s/2\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Index 0 holds the URL, 1 the title, 2 the description and 3 the type "PLAYLIST", so
		// `expand(0, 1, 2, 3)` points each resource id at one of them.
		values = new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/radio.pls", "Radio", "Live", "PLAYLIST" };
		setPlaylist(new Playlist("net"));
		assertEquals("PLAYLIST_EXPANDED", run(FakeArrays.class, expand(0, 1, 2, 3)));
		Playlist expanded = getPlaylist();
		assertEquals(2, expanded.size());
		assertEquals("http://s/2 Radio", expanded.getEntry(1) + " " + expanded.getItem(1).getTitle());
		// Entries taken from a fetched playlist are marked as live streams.
		assertEquals(AudioSource.LIVE_STREAM, expanded.getItem(1).getSource());

		// With the server gone, the same expand fails and broadcasts ERROR with status
		// ERROR_EXPANDING.
		server.stop(0);
		// Resets to a fresh playlist so entries from the earlier expand are not reused.
		setPlaylist(new Playlist("net"));
		assertEquals("ERROR", run(FakeArrays.class, expand(0, 1, 2, 3)));
		assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(X + "STATUS"));
	}

	@Test
	public void screenRefillsItsListFromTheManager() throws Exception {
		AppHost host = new AppHost();
		Audio45272 screen = host.launch();
		// Keeps the old reference so `until` can wait for the screen to swap in a new playlist
		// object.
		Playlist built = screen.playlist;
		screen.expandPlaylist();
		host.until(() -> screen.playlist != built);
		assertEquals(3, screen.getListAdapter().getCount());
		// The player is handed the very object the screen holds.
		assertSame(screen.playlist, host.player.getPlaylist());

		// The LOAD is started through the application, not by the screen, yet the screen still
		// picks up the result.
		host.app.startService(new Intent(A + "LOAD", null, host.app, Audio45272_PlaylistManager.class)
				.putExtra(X + "FILENAME", "Audio45272_playlist.json"));
		Playlist expanded = screen.playlist;
		host.until(() -> screen.playlist != expanded);
		assertEquals("track2.wav", ((AudioItem) screen.getListAdapter().getItem(1)).getUri());
		assertSame(screen.playlist, host.player.getPlaylist());
		host.until(() -> !isBusy(screen)); // the screen saves what it loaded
	}
}

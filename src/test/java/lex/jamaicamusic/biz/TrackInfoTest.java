/*
 * Runs `AssetLoadTask`, `StreamLoadTask` and `TextLoadTask` against `Recorder` callbacks. `finish`
 * waits for each task's background work, then idles the main looper so the callback runs before
 * the checks. Robolectric's metadata-retriever shadow supplies tags or exceptions, and loopback
 * sockets act as a stream server or as a closed port. The tests also check what
 * `TrackLoadCallback` and `DownloadCallback` leave in the activity's fields, and that the row
 * menu's track-info dialog comes back after the activity is recreated.
 */
package lex.jamaicamusic.biz;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The track-info loaders (tags, live stream text, errors) and their callbacks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Keeps the last result and whether an error was reported; a test reads them only after
	 * `finish`.
	 */
	static class Recorder<R> implements TrackAsyncLoader.Callback<R> {
		R result;
		boolean error;
		public void onLoaded(R r) { result = r; }
		public void onError() { error = true; }
	}

	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// Waits up to 10 s for the background result; idling afterwards runs the callback that was
		// posted to the main thread.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tagsElseItsOwnTitle() throws Exception {
		// The empty temp file only provides a real descriptor; the tags come from the shadow,
		// keyed by this same descriptor with offset 0 and length 4.
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 4);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 4);
		// Title, artist, album and year, in the same order the result array is checked.
		int[] keys = { METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR };
		String[] tags = { "Song", "Band", "Disc", "2001" };
		for (int i = 0; i < 4; i++)
			ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
		Recorder<String[]> tagged = new Recorder<>();
		AssetLoadTask task = new AssetLoadTask(tagged);
		task.execute(afd);
		finish(task);
		assertArrayEquals(tags, tagged.result);

		Recorder<String[]> untagged = new Recorder<>();
		StreamLoadTask stream = new StreamLoadTask(untagged);
		stream.execute("http://127.0.0.1/untagged.mp3");
		finish(stream);
		// A URL with nothing registered gives four nulls rather than an error.
		assertArrayEquals(new String[4], untagged.result);

		Audio45272 activity = new AppHost().launch();
		AudioItem item = new AudioItem("a.mp3", "Own title", "About it", AudioSource.REMOTE);
		// The tags replace the item's own title, the year is written into the item, and
		// `trackInfoItem` is left null.
		new TrackLoadCallback(activity, item).onLoaded(tagged.result);
		assertEquals("Song", activity.trackInfoTitle);
		assertEquals("Band", activity.trackInfoArtist);
		assertEquals("2001", item.getYear());
		assertNull(activity.trackInfoItem);
	}

	@Test
	public void rowMenuShowsTrackInfo() throws Exception {
		AppHost host = new AppHost();
		Audio45272 screen = host.launch();
		RoboMenuItem trackInfo = new RoboMenuItem(1);
		trackInfo.setGroupId(6);
		screen.onContextItemSelected(trackInfo);
		// Waits until the screen reports that it is showing the track info.
		host.until(() -> screen.showingTrackInfo);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The asset has no tags: its own title and description fill the dialog, the rest is hidden.
		assertEquals("Blue Mountain", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A tone in C", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertNull(shadowOf(screen).getDialogById(3));

		// Recreating the activity must restore the showing flag and show the dialog again on the
		// new instance.
		host.controller.recreate();
		host.settle();
		assertTrue(((Audio45272) host.controller.get()).showingTrackInfo);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// A rotation while an expandable playlist still loads restores the progress dialog before
		// there is a playlist: the asset is not found, an error toast and no crash.
		Audio45272 restored = (Audio45272) host.controller.get();
		restored.trackInfoItem = restored.playlist.getItem(0);
		restored.playlist = null;
		restored.showDialog(3);
		host.settle();
		assertEquals("Could not read the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamText() throws Exception {
		// Bound to loopback with a backlog of 1, enough for the single request.
		ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		StringBuilder request = new StringBuilder();
		Thread icy = new Thread(() -> {
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				// Reads byte by byte until the blank line that ends the request headers, so the
				// request is complete before the check below.
				while (request.indexOf("\r\n\r\n") < 0)
					request.append((char) in.read());
				OutputStream out = socket.getOutputStream();
				// An icy-metaint of 16 means 16 audio bytes come before a length byte. Here that
				// byte is 2, so 2 × 16 = 32 bytes of metadata follow, matching `meta`.
				out.write("HTTP/1.0 200 OK\r\nicy-metaint: 16\r\n\r\n0123456789abcdef\2".getBytes("ISO-8859-1"));
				byte[] meta = new byte[32];
				byte[] title = "StreamTitle='Artist - Song';".getBytes("ISO-8859-1");
				// The title fills the start of the 32-byte block and zeros pad the rest.
				System.arraycopy(title, 0, meta, 0, title.length);
				out.write(meta);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		icy.start();
		Recorder<String> text = new Recorder<>();
		TextLoadTask task = new TextLoadTask(text);
		task.execute("http://127.0.0.1:" + server.getLocalPort() + "/live");
		finish(task);
		// Joining after `finish` ensures `request` is fully written before it is read.
		icy.join(5000);
		server.close();
		// Lowercased so the header matches whatever case the loader sends.
		assertTrue(request.toString().toLowerCase().contains("icy-metadata: 1"));
		// The result is the text between StreamTitle=' and ';.
		assertEquals("Artist - Song", text.result);
	}

	@Test
	public void unreadableSourceIsAnError() throws Exception {
		// Binding and then closing leaves a port with nothing listening, so the connection fails
		// and `onError` is expected.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Recorder<String> text = new Recorder<>();
		TextLoadTask task = new TextLoadTask(text);
		task.execute("http://127.0.0.1:" + closed.getLocalPort() + "/live");
		finish(task);
		assertTrue(text.error);

		// Makes the shadow retriever throw for this URL, so `StreamLoadTask` must report an error.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1/gone.mp3"),
				new IllegalArgumentException("gone"));
		Recorder<String[]> tags = new Recorder<>();
		StreamLoadTask stream = new StreamLoadTask(tags);
		stream.execute("http://127.0.0.1/gone.mp3");
		finish(stream);
		assertTrue(tags.error);

		Audio45272 activity = new AppHost().launch();
		AudioItem item = new AudioItem("http://127.0.0.1/live", "Radio", "", AudioSource.LIVE_STREAM);
		// Set first so the test can see `onError` clear it.
		activity.trackInfoItem = item;
		new DownloadCallback(activity, item).onError();
		// Runs any work posted to the main looper before the toast and the fields are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Could not read the track info", ShadowToast.getTextOfLatestToast());
		assertNull(activity.trackInfoItem);
		assertFalse(activity.showingTrackInfo);
	}
}

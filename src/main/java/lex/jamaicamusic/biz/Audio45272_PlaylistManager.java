/*
 * Runs load, expand and save jobs one after another on a single worker thread, against a static
 * playlist that only the main thread reads or writes. onStartCommand counts the job and, for
 * expand and save, copies the shared playlist to JSON before queueing. The worker rebuilds a
 * Playlist from that copy, fills or writes it, and posts the outcome back to the main looper.
 * There the counters drop, the status and any new playlist are published, a broadcast goes out and
 * the start id is released.
 */
package lex.jamaicamusic.biz;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads a screen's playlist from a private JSON file, expands it from the resource arrays
 * (fetching the .m3u/.pls of PLAYLIST entries) and saves it, one job at a time off the main
 * thread. The playlist is handed over through the static setPlaylist/getPlaylist; each job ends in
 * a broadcast, sent on the main thread after the new playlist is published.
 */
public class Audio45272_PlaylistManager extends Service {
	private static final String TAG = "PlaylistManager";
	private static final String ACTION = "lex.jamaicamusic.biz.Audio45272.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION + "LOAD";
	public static final String ACTION_EXPAND = ACTION + "EXPAND";
	public static final String ACTION_SAVE = ACTION + "SAVE";
	/**
	 * Extras use a prefix without the Audio45272 part, unlike the actions and broadcasts.
	 */
	private static final String EXTRA = "lex.jamaicamusic.biz.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	/**
	 * Zero or less means a loaded playlist never counts as too old.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	/**
	 * Only read by EXPAND; a failed save there is logged and the job still reports EXPANDED.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
	/**
	 * Carries the exact PlaylistStatus name, such as ERROR_SAVING, on ERROR broadcasts only.
	 */
	public static final String EXTRA_STATUS = EXTRA + "STATUS";
	/** Followed by PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. */
	public static final String BROADCAST = "lex.jamaicamusic.biz.Audio45272.PlaylistManager.broadcast.";
	private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)(\\d+)\\s*=(.*)");

	// Main thread only, like the playlists themselves.
	private static Playlist playlist;
	/**
	 * Written on the main thread by started() and by each job's final post; being static, it
	 * outlives a single service instance.
	 */
	private static PlaylistStatus lastStatus = PlaylistStatus.NONE;
	/**
	 * Counted up in onStartCommand and down in the final post, both on the main thread, so no lock
	 * is needed.
	 */
	private static int jobs;
	private static int expandJobs;

	/**
	 * Every write to the static state is posted here, to the main looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One worker runs the jobs in start order; each job's data is fixed when it is started, not
	 * when it runs.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	public static Playlist getPlaylist() {
		return playlist;
	}

	/** A job is queued or running. */
	public static boolean isRunning(Context context) {
		// The Context parameter is not used; the count lives in static state.
		return jobs > 0;
	}

	public static boolean isExpanding(Context context) {
		return expandJobs > 0;
	}

	/** Loading, expanding or saving (every job does one of these, so the same as isRunning). */
	public static boolean isBusy(Context context) {
		return jobs > 0;
	}

	/** LOADING, EXPANDING or SAVING while a job runs, otherwise the last job's result. */
	public static PlaylistStatus getStatus(Context context) {
		return lastStatus;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// A restart can deliver a null intent; it and unknown actions release this start id
		// without queueing work.
		final String action = intent != null ? intent.getAction() : null;
		if (!ACTION_LOAD.equals(action) && !ACTION_EXPAND.equals(action) && !ACTION_SAVE.equals(action)) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final boolean expand = ACTION_EXPAND.equals(action);
		// Counted before queueing, so isRunning is true as soon as the start returns, not only
		// once the worker picks the job up.
		jobs++;
		if (expand)
			expandJobs++;
		// The shared playlist is read here, on the main thread; the worker only sees this copy.
		final JSONObject snapshot = ACTION_LOAD.equals(action) ? null : snapshot(playlist, !expand);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Audio45272_PlaylistManager.this.run(intent, action, snapshot, expand, startId);
			}
		});
		// START_NOT_STICKY: if the process dies, queued jobs are not redelivered.
		return START_NOT_STICKY;
	}

	/**
	 * Runs on the worker thread; every exception is caught and still leads to one final post, so
	 * the job counters return to their earlier values.
	 */
	private void run(Intent intent, String action, JSONObject snapshot, final boolean expand, final int startId) {
		String name = intent.getStringExtra(EXTRA_FILENAME);
		Playlist result = null;
		PlaylistStatus status;
		try {
			// A null snapshot means no playlist was set or copying it failed; the exception turns
			// that into ERROR_EXPANDING or ERROR_SAVING.
			if (snapshot == null && !ACTION_LOAD.equals(action))
				throw new IllegalStateException("No playlist was set");
			if (ACTION_LOAD.equals(action)) {
				// Posted, so LOADING reaches lastStatus before the final post, which the same
				// looper runs later.
				started(PlaylistStatus.LOADING);
				String json = null;
				try (InputStream in = openFileInput(name)) {
					json = new String(readAll(in), "UTF-8");
				} catch (FileNotFoundException e) {
					Log.i(TAG, "No saved playlist " + name);
				}
				Playlist loaded = json != null ? fromJson(new JSONObject(json)) : null;
				// Example: with a max age of 3600000 and a playlist expanded two hours ago,
				// 7200000 > 3600000, so it is dropped and the job reports NOT_LOADED; the file
				// itself stays.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
				// The age counts from the expansion, which saving a loaded playlist keeps.
				if (loaded != null && (maxAge <= 0L || System.currentTimeMillis() - loaded.getExpandedTime() <= maxAge))
					result = loaded;
				status = result != null ? PlaylistStatus.LOADED : PlaylistStatus.NOT_LOADED;
			} else if (expand) {
				started(PlaylistStatus.EXPANDING);
				// The snapshot has no items, so the rebuilt playlist keeps the id and modes and
				// gets its tracks only from the arrays.
				Playlist expanded = fromJson(snapshot);
				expand(expanded, intent);
				// This writes the expanded copy directly; it does not go through a SAVE job.
				if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					try {
						write(name, toJson(expanded).toString());
					} catch (IOException e) {
						Log.w(TAG, "Could not save the expanded playlist to " + name, e);
					}
				}
				// Published in the final post, replacing the shared playlist on the main thread.
				result = expanded;
				status = PlaylistStatus.EXPANDED;
			} else {
				started(PlaylistStatus.SAVING);
				// The snapshot was taken when the job started, so later changes to the shared
				// playlist are not in this file.
				write(name, snapshot.toString());
				status = PlaylistStatus.SAVED;
			}
		} catch (Exception e) {
			Log.w(TAG, action + " failed for " + name, e);
			// Maps any failure to the action's own error status; for example an IOException from a
			// stream fetch during EXPAND gives ERROR_EXPANDING and publishes nothing.
			status = ACTION_LOAD.equals(action) ? PlaylistStatus.ERROR_LOADING
					: expand ? PlaylistStatus.ERROR_EXPANDING : PlaylistStatus.ERROR_SAVING;
		}
		// Copied to finals because the anonymous Runnable can only capture final or effectively
		// final locals.
		final Playlist published = result;
		final PlaylistStatus finalStatus = status;
		handler.post(new Runnable() {
			@Override
			public void run() {
				jobs--;
				if (expand)
					expandJobs--;
				lastStatus = finalStatus;
				// NOT_LOADED, every error and every SAVE leave the shared playlist as it was.
				if (published != null)
					playlist = published;
				// Relies on each error status name starting with ERROR: LOADED broadcasts
				// BROADCAST + PLAYLIST_LOADED, while ERROR_SAVING broadcasts BROADCAST + ERROR
				// with that name in EXTRA_STATUS.
				boolean error = finalStatus.name().startsWith("ERROR");
				Intent broadcast = new Intent(BROADCAST + (error ? "ERROR" : "PLAYLIST_" + finalStatus.name()));
				// Delivery is limited to this app's package; the default category lets receivers
				// with plain action filters match.
				broadcast.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
				if (error)
					broadcast.putExtra(EXTRA_STATUS, finalStatus.name());
				sendBroadcast(broadcast);
				// stopSelf with a start id ends the service only when it is the latest one, so an
				// earlier job finishing does not stop one still queued.
				stopSelf(startId);
			}
		});
	}

	/**
	 * Posts rather than sets, keeping every write to lastStatus on the main thread.
	 */
	private void started(final PlaylistStatus status) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				lastStatus = status;
			}
		});
	}

	/** Adds the tracks of the four arrays; each PLAYLIST entry adds the streams its file lists. */
	private void expand(Playlist target, Intent intent) throws IOException {
		// An absent extra yields 0, which names no resource, so getStringArray throws and the job
		// ends as ERROR_EXPANDING.
		String[] files = getArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
		String[] titles = getArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
		String[] descriptions = getArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
		String[] types = getArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
		// The four arrays are read by the same index, one track per position; the files array sets
		// the count.
		for (int i = 0; i < files.length; i++) {
			// Type strings must be exact AudioSource names; any other text throws and fails the
			// whole expansion.
			AudioSource source = AudioSource.valueOf(types[i]);
			// A PLAYLIST entry is replaced by the streams its remote file lists; one failed fetch
			// fails the whole job.
			if (source != AudioSource.PLAYLIST)
				target.addItem(new AudioItem(files[i], titles[i], descriptions[i], source));
			else
				for (AudioItem item : fetchStreams(files[i], titles[i], descriptions[i]))
					target.addItem(item);
		}
		// The stamp that LOAD compares with EXTRA_MAX_AGE_MILLISECS.
		target.setExpandedTime(System.currentTimeMillis());
		// Shuffled after all tracks are added, since the shuffle in fromJson ran on the empty
		// copy.
		if (target.getPlaylistMode() == PlaylistMode.SHUFFLE)
			target.shuffle();
	}

	String[] getArray(int resId) {
		return getResources().getStringArray(resId);
	}

	/**
	 * A blocking network call, made here only from the worker thread.
	 */
	static List<AudioItem> fetchStreams(String url, String title, String description) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Milliseconds: 15 s to connect and 20 s between reads, so a dead host fails the job
		// instead of holding the single worker indefinitely.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(20000);
		try {
			// Integer division keeps the status class: 200 and 206 give 2, 301 gives 3 and 404
			// gives 4, so only 2xx answers pass.
			if (connection.getResponseCode() / 100 != 2)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			List<AudioItem> items;
			try (InputStream in = connection.getInputStream()) {
				items = parseStreams(new String(readAll(in), "UTF-8"), title, description);
			}
			// An empty listing counts as a failure, so a PLAYLIST entry never silently adds
			// nothing.
			if (items.isEmpty())
				throw new IOException("No stream listed in " + url);
			return items;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The streams of a .pls (FileN= lines, titled by TitleN= when present) or else of a .m3u
	 * (every line that is not blank or a # comment), as LIVE_STREAM items.
	 */
	static List<AudioItem> parseStreams(String body, String title, String description) {
		// TreeMap keeps streams in entry-number order, so File2 comes before File10 whatever the
		// line order in the file.
		Map<Integer, String> files = new TreeMap<>();
		Map<Integer, String> titles = new HashMap<>();
		List<String> lines = new ArrayList<>();
		// Strips a byte order mark and splits on CRLF, CR or LF, so files with any line endings
		// parse the same.
		for (String line : body.replace("\uFEFF", "").split("\r\n|\r|\n")) {
			line = line.trim();
			Matcher m = PLS_ENTRY.matcher(line);
			// Each line is collected both ways because the format is only decided after the whole
			// body has been read.
			if (m.matches())
				(m.group(1).equalsIgnoreCase("file") ? files : titles).put(Integer.valueOf(m.group(2)), m.group(3).trim());
			if (line.length() > 0 && !line.startsWith("#"))
				lines.add(line);
		}
		List<AudioItem> items = new ArrayList<>();
		// A pls is recognised by any FileN entry or a leading [playlist] header, ignoring case; a
		// header with no FileN entries gives an empty list, which fetchStreams rejects.
		if (!files.isEmpty() || body.trim().regionMatches(true, 0, "[playlist]", 0, 10)) {
			for (Map.Entry<Integer, String> file : files.entrySet()) {
				// A missing or blank TitleN falls back to the entry's own title; the description
				// is always the entry's.
				String streamTitle = titles.get(file.getKey());
				items.add(new AudioItem(file.getValue(), streamTitle != null && streamTitle.length() > 0 ? streamTitle : title,
						description, AudioSource.LIVE_STREAM));
			}
		} else {
			for (String line : lines)
				items.add(new AudioItem(line, title, description, AudioSource.LIVE_STREAM));
		}
		return items;
	}

	private void write(String name, String json) throws IOException {
		// MODE_PRIVATE replaces any earlier content of the file rather than appending.
		try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
			out.write(json.getBytes("UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads 8 KB at a time until end of stream, holding the whole body in memory.
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** The playlist as JSON (without its items for an expansion), or null if there is none. */
	private static JSONObject snapshot(Playlist source, boolean withItems) {
		try {
			// For an expansion the items array is swapped for an empty one, so the expanded
			// playlist replaces the old tracks rather than extending them.
			return source == null ? null : withItems ? toJson(source) : toJson(source).put("items", new JSONArray());
		} catch (JSONException | RuntimeException e) {
			Log.w(TAG, "Could not copy the playlist", e);
			return null;
		}
	}

	/**
	 * Enums are stored by name; a null value makes JSONObject.put remove the key, and fromJson
	 * reads absent keys back as null or as defaults.
	 */
	private static JSONObject toJson(Playlist source) throws JSONException {
		JSONArray items = new JSONArray();
		for (int i = 0; i < source.size(); i++) {
			AudioItem item = source.getItem(i);
			items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
					.put("description", item.getDescription()).put("source", name(item.getSource()))
					.put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
		}
		return new JSONObject().put("id", source.getId()).put("items", items).put("currentIndex", source.getCurrentIndex())
				.put("playlistMode", name(source.getPlaylistMode())).put("repeatMode", name(source.getRepeatMode()))
				.put("playerState", name(source.getPlayerState())).put("updateMode", name(source.getUpdateMode()))
				.put("activityClassName", source.getActivityClassName()).put("expandedTime", source.getExpandedTime());
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		// The id, the items and each item's uri and source are required; a file missing any of
		// them fails with JSONException and so ERROR_LOADING.
		Playlist result = new Playlist(json.getString("id"));
		JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject itemJson = items.getJSONObject(i);
			AudioItem item = new AudioItem(itemJson.getString("uri"), string(itemJson, "title"), string(itemJson, "description"),
					AudioSource.valueOf(itemJson.getString("source")));
			item.setArtist(string(itemJson, "artist"));
			item.setAlbum(string(itemJson, "album"));
			item.setYear(string(itemJson, "year"));
			result.addItem(item);
		}
		// Absent modes fall back to the new playlist's own defaults, read from it before being
		// set.
		result.setCurrentIndex(json.optInt("currentIndex", 0));
		result.setPlaylistMode(PlaylistMode.valueOf(json.optString("playlistMode", result.getPlaylistMode().name())));
		result.setRepeatMode(RepeatMode.valueOf(json.optString("repeatMode", result.getRepeatMode().name())));
		result.setPlayerState(PlayerState.valueOf(json.optString("playerState", result.getPlayerState().name())));
		result.setUpdateMode(PlaylistUpdateMode.valueOf(json.optString("updateMode", result.getUpdateMode().name())));
		result.setActivityClassName(string(json, "activityClassName"));
		// A file without expandedTime counts as expanded at time 0, so any positive max age makes
		// LOAD reject it.
		result.setExpandedTime(json.optLong("expandedTime", 0L));
		// Shuffle is applied again on each rebuild of a SHUFFLE playlist, including loaded and
		// expanded copies.
		if (result.getPlaylistMode() == PlaylistMode.SHUFFLE)
			result.shuffle();
		return result;
	}

	private static String name(Enum<?> value) {
		return value != null ? value.name() : null;
	}

	private static String string(JSONObject json, String key) throws JSONException {
		// isNull is true both for a missing key and for a JSON null, so either reads as null.
		return json.isNull(key) ? null : json.getString(key);
	}

	@Override
	public void onDestroy() {
		// shutdown refuses new jobs but lets those already queued run to the end.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

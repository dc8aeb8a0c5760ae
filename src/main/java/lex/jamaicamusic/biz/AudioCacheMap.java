/*
 * Keeps one mutable CacheItem per URL in insertion order, created on the first write by any
 * setter, while readers get CacheItem.empty() for unknown URLs without adding an entry. format and
 * parse produce and read the tab-separated text that the parcel carries and the cache loader and
 * saver services store, so the listener never crosses a parcel or a file.
 */
package lex.jamaicamusic.biz;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries keyed by URL; parcels its entries (not its listener) and reads and writes them
 * as text, one line per entry: url, path, progress, finished and status, split by tabs.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	/**
	 * LinkedHashMap keeps the order entries were first added, which format writes and parse
	 * restores.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	/**
	 * Told only of status changes; neither parcelled nor written to text.
	 */
	private CacheListener listener;

	/** The entry for the URL, made if missing. */
	private CacheItem item(final String url) {
		CacheItem item = items.get(url);
		// Unlike getItem, this adds the entry, so every setter makes contains true for its URL.
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	@Override
	public String getCacheDirPath() {
		// A fixed folder on shared external storage, not app-private storage.
		return new File(Environment.getExternalStorageDirectory(), "lex.jamaicamusic.biz/cache").getPath();
	}

	@Override
	public String getPath(final String url) {
		return getItem(url).path;
	}

	@Override
	public boolean contains(final String url) {
		// True for any URL a setter has touched, even one whose download has not finished;
		// isCached checks the finished flag.
		return items.containsKey(url);
	}

	@Override
	public boolean isCached(final String url) {
		return getItem(url).finished;
	}

	@Override
	public String getFileName(final String url) {
		String path = getPath(url);
		// Takes the last segment of the stored path; an empty path gives an empty name.
		return path.length() > 0 ? new File(path).getName() : "";
	}

	@Override
	public CacheItem getItem(final String url) {
		CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public CacheStatus getStatus(final String url) {
		return getItem(url).status;
	}

	@Override
	public void setProgress(final String url, final int percent) {
		item(url).progress = percent;
	}

	@Override
	public void setPath(final String url, final String path) {
		// A null path is kept as an empty string, so format never writes the text null.
		item(url).path = path != null ? path : "";
	}

	@Override
	public void setItem(final String url, final int progressPercent, final CacheStatus status) {
		item(url).progress = progressPercent;
		// Goes through setStatus so the listener still hears of the change.
		setStatus(url, status);
	}

	@Override
	public void setFinished(final String url, final boolean finished) {
		item(url).finished = finished;
	}

	@Override
	public void setStatus(final String url, final CacheStatus status) {
		CacheItem item = item(url);
		// Setting the same status again does nothing and does not notify the listener.
		if (item.status == status)
			return;
		item.status = status;
		if (listener != null)
			listener.onStatusChanged(url, status);
	}

	/** A file in the cache dir named by the SHA-1 of the URL plus the extension of its path. */
	@Override
	public String generatePath(final String url) {
		String name = Uri.parse(url).getLastPathSegment();
		int dot = name != null ? name.lastIndexOf('.') : -1;
		StringBuilder file = new StringBuilder();
		try {
			// Each byte becomes two lowercase hex digits, so the same URL always yields the same
			// name.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8)))
				file.append(String.format("%02x", b));
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide SHA-1.
			throw new IllegalStateException(e);
		}
		if (dot > 0)
			file.append(name.substring(dot));
		return new File(getCacheDirPath(), file.toString()).getPath();
	}

	@Override
	public void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	/** The entries as text. */
	String format() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// One line per entry in the field order parse expects; URLs and paths must hold no tab
			// or line break to read back.
			text.append(entry.getKey()).append('\t').append(item.path).append('\t').append(item.progress).append('\t')
					.append(item.finished).append('\t').append(item.status.name()).append('\n');
		}
		return text.toString();
	}

	/** Reads the text that format writes. */
	static AudioCacheMap parse(final BufferedReader reader) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		for (String line; (line = reader.readLine()) != null; ) {
			if (line.length() == 0)
				continue;
			// Blank lines are skipped; the limit of -1 keeps trailing empty fields, such as an
			// empty path, so a valid line splits into exactly 5.
			String[] fields = line.split("\t", -1);
			// Any other field count, a bad number or an unknown status name throws and fails the
			// whole read.
			if (fields.length != 5)
				throw new IOException("Bad cache line: " + line);
			// A repeated URL reuses its entry, so the later line wins.
			CacheItem item = map.item(fields[0]);
			item.path = fields[1];
			item.progress = Integer.parseInt(fields[2]);
			item.finished = Boolean.parseBoolean(fields[3]);
			item.status = CacheStatus.valueOf(fields[4]);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The whole map travels as one string in format's layout.
		out.writeString(format());
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			try {
				return parse(new BufferedReader(new StringReader(in.readString())));
			} catch (IOException e) {
				// Rethrown unchecked because createFromParcel cannot throw IOException.
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}

/*
 * Holds one track's URI, title, description and source as fixed values, with artist, album and
 * year settable afterwards. It crosses component bounds as a Parcel and is matched against other
 * tracks by URI alone.
 */
package lex.jamaicamusic.biz;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist; artist, album and year are filled by a track-info load. */
public class AudioItem implements Parcelable {
	private final String uri;
	private final String title;
	private final String description;
	/**
	 * Decides how the track is opened and whether it can be cached; see the is- methods below.
	 */
	private final AudioSource source;
	private String artist;
	private String album;
	private String year;

	public AudioItem(String uri, String title, String description, AudioSource source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public AudioSource getSource() {
		return source;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public boolean isAsset() {
		return source == AudioSource.ASSET;
	}

	public boolean isRemote() {
		// Both remote files and live streams are opened from their URI rather than from the app's
		// assets.
		return source == AudioSource.REMOTE || source == AudioSource.LIVE_STREAM;
	}

	/** Only a remote file can be downloaded into the cache; a live stream never ends. */
	public boolean isCacheable() {
		return source == AudioSource.REMOTE;
	}

	/** Two items are the same track when they have the same URI. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		// A null item or a null URI never matches, so two items without a URI are not the same;
		// titles and sources are not compared.
		return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Written in a fixed order that createFromParcel reads back in the same order; source goes
		// as its name, so it must not be null here.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first three reads fill uri, title and
			// description in write order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					AudioSource.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

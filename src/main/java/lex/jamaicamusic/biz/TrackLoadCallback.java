package lex.jamaicamusic.biz;

/** Shows a file's tags in the track-info dialog (the item's title when untagged), or the error. */
class TrackLoadCallback implements TrackAsyncLoader.Callback<String[]> {
	private final Audio45272 activity;
	private final AudioItem item;

	TrackLoadCallback(Audio45272 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onLoaded(String[] tags) {
		show(activity, item, tags, null);
	}

	@Override
	public void onError() {
		// Called from onPostExecute, on the main thread, so runOnUiThread runs this at once.
		activity.runOnUiThread(new ShowTrackErrorRunnable(activity, item));
	}

	/**
	 * Fills the activity's track-info fields ({title, artist, album, year} tags when given, also
	 * stored in the item and in its playlist entry, which differ after a rotation) and swaps the
	 * progress dialog for the info dialog.
	 */
	static void show(Audio45272 activity, AudioItem item, String[] tags, String shoutcast) {
		String title = null;
		if (tags != null) {
			title = tags[0];
			Playlist playlist = activity.playlist;
			// The playlist's own entry is looked up by URI. When it is the same object as item,
			// the tags are simply set twice.
			AudioItem listed = playlist == null ? null : playlist.getItem(playlist.indexOfUri(item.getUri()));
			// Tags are set even when null, so a missing tag clears an older value.
			for (AudioItem target : new AudioItem[] { item, listed }) {
				if (target != null) {
					target.setArtist(tags[1]);
					target.setAlbum(tags[2]);
					target.setYear(tags[3]);
				}
			}
		}
		// A missing or empty title tag falls back to the item's title. Artist, album and year are
		// shown as stored, possibly null.
		activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.getTitle();
		activity.trackInfoArtist = item.getArtist();
		activity.trackInfoAlbum = item.getAlbum();
		activity.trackInfoYear = item.getYear();
		activity.trackInfoShoutcast = shoutcast;
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		// The load is over: clear it before the progress dialog is removed.
		activity.loadTask = null;
		activity.trackInfoItem = null;
		activity.removeDialog(3);
		// Set before showDialog, so a rotation restores the info dialog until OK or back clears
		// it.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}

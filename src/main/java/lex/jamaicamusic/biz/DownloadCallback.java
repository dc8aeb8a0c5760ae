package lex.jamaicamusic.biz;

/** Shows a live stream's now-playing text with the item's title in the track-info dialog, or the error. */
class DownloadCallback implements TrackAsyncLoader.Callback<String> {
	private final Audio45272 activity;
	private final AudioItem item;

	DownloadCallback(Audio45272 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onLoaded(String streamTitle) {
		TrackLoadCallback.show(activity, item, null, streamTitle);
	}

	@Override
	public void onError() {
		// Posted through runOnUiThread so the dialog is shown on the main thread, whatever thread
		// reports the error.
		activity.runOnUiThread(new ShowTrackErrorRunnable(activity, item));
	}
}

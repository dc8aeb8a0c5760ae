/*
 * Reads the playback mode from the default shared preferences, falling back to STREAM when the
 * playback_mode key is unset.
 */
package lex.jamaicamusic.biz;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences. */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlaybackMode getPlaybackMode(Context context) {
		return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("playback_mode", PlaybackMode.STREAM.name()));
	}
}

package lex.jamaicamusic.biz;

/** Why the playlist moves on: a user's request, or a track that ended by itself. */
public enum NextTrigger {
	/**
	 * Only TRACK_ENDED lets ONE_TRACK replay the track in Playlist.next.
	 */
	MANUAL, TRACK_ENDED
}

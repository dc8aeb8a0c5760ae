package lex.jamaicamusic.biz;

public enum RepeatMode {
	/**
	 * ONE_TRACK affects only tracks that end by themselves; ALL_TRACKS wraps both ways.
	 */
	OFF, ONE_TRACK, ALL_TRACKS
}

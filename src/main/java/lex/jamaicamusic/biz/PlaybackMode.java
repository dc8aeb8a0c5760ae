/*
 * The playback modes the preferences may name; streaming is the only one.
 */
package lex.jamaicamusic.biz;

public enum PlaybackMode {
	STREAM
}

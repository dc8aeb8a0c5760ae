/*
 * Playlist refresh modes; AUTOMATIC, the only one, is the default.
 */
package lex.jamaicamusic.biz;

public enum PlaylistUpdateMode {
	AUTOMATIC
}

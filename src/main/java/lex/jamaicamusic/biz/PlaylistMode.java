/*
 * Play order: list order, or the playlist's shuffled permutation.
 */
package lex.jamaicamusic.biz;

public enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}

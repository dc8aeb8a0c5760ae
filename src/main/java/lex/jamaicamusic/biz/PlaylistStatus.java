package lex.jamaicamusic.biz;

/**
 * What the playlist manager is doing or last did; an ERROR broadcast carries one of the ERROR_*
 * names in its STATUS extra.
 */
public enum PlaylistStatus {
	/**
	 * Names travel in the STATUS extra, so renaming one changes what receivers read.
	 */
	NONE, LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, SAVING, SAVED, ERROR_LOADING, ERROR_EXPANDING,
	ERROR_SAVING
}

package lex.jamaicamusic.biz;

/** The home-as-up decision, computed once per process and shared by the screen's instances. */
class ActionBarState {
	/**
	 * Set once homeAsUp has been decided; until then homeAsUp carries no meaning.
	 */
	boolean initialized;
	boolean homeAsUp;
}

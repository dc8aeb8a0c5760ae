package lex.jamaicamusic.biz;

/** What the player service is doing; its name travels in the STATE extra of STATE_CHANGED. */
public enum PlayerState {
	/**
	 * Names are mixed case; receivers must match this spelling exactly.
	 */
	Idle, Preparing, Playing, Paused, Stopped
}

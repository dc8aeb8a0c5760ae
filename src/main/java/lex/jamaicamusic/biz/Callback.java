package lex.jamaicamusic.biz;

/** Told by FileDeleteTask, on the main thread, that a file was deleted. */
interface Callback {
	/**
	 * Called even when the delete failed; filePath is the path given to the task.
	 */
	void onComplete(String filePath);
}

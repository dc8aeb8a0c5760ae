package lex.jamaicamusic.biz;

import android.graphics.BitmapFactory;

final class BitmapUtils {
	private BitmapUtils() {
	}

	/** The largest power of two that keeps the decoded image at least the requested size. */
	static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		// Doubles while one more halving still meets both sizes: 4000x3000 with a request of
		// 1000x700 gives 4.
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
			sampleSize *= 2;
		return sampleSize;
	}
}

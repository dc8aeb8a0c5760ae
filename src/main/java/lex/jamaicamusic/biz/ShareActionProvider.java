package lex.jamaicamusic.biz;

import android.content.Context;
import android.content.Intent;

/** The action bar's share item: ActionBarSherlock's provider under the names the screen calls. */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {
	public ShareActionProvider(Context context) {
		super(context);
	}

	/** Sets the file that keeps the share history. */
	public void a(String historyFileName) {
		setShareHistoryFileName(historyFileName);
	}

	/** Sets what is shared. */
	public void a(Intent shareIntent) {
		setShareIntent(shareIntent);
	}
}

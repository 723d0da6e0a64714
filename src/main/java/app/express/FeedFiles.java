/*
 * Builds file locations for feed data. Plain temp files go in a ".feed" folder under the cache
 * dir, created on demand. The encrypted feed and its temp copy go in the app's files dir.
 */
package app.express;

import android.content.Context;

import java.io.File;

public abstract class FeedFiles {

	static File newTempFile(Context c) {
		// The name is the current time in milliseconds, so two calls in the same millisecond give
		// the same file.
		return new File(getFeedDir(c, true), String.valueOf(System.currentTimeMillis()) + ".tmp");
	}

	public static File encryptedFeedFile(Context c) {
		return new File(c.getFilesDir(), "feed.aad");
	}

	public static File encryptedFeedTempFile(Context c) {
		return new File(c.getFilesDir(), "feed.aad.tmp");
	}

	public static File feedTempFile(Context c) {
		return new File(getFeedDir(c, true), "feed.tmp");
	}

	public static File getFeedDir(Context c, boolean createIfNotExist) {
		File dir = new File(c.getCacheDir(), ".feed");
		if (createIfNotExist && !dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

}

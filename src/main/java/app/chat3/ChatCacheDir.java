/*
 * Uses the external cache directory when it exists, otherwise the internal one, and keeps a named
 * subdirectory under it, creating it on construction and again on each access if it was removed.
 */
package app.chat3;

import android.content.Context;

import java.io.File;

public class ChatCacheDir {

	private File cacheDir;

	public ChatCacheDir(Context context) {
		if (context.getExternalCacheDir() != null)
			cacheDir = context.getExternalCacheDir();
		else
			cacheDir = context.getCacheDir();
		cacheDir = new File(cacheDir, "Mobilisten");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	public File getCacheDir() {
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		return cacheDir;
	}
}

package cache;

import java.io.File;

import app.chat3.ChatCacheDir;
import com.zoho.livechat.android.provider.MobilistenInitProvider;

/** The SDK's file cache: each key has one file in the SDK's cache folder. */
public final class CacheStore {
    private static CacheStore instance;

    /**
     * Synchronized, so first calls on several threads still make one instance.
     */
    public static synchronized CacheStore getInstance() {
        if (instance == null) instance = new CacheStore();
        return instance;
    }

    public File getPath(String key) {
        // Only the path: the file is not created here and may not exist.
        return new File(new ChatCacheDir(MobilistenInitProvider.getAppContext()).getCacheDir(), key);
    }
}

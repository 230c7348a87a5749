package files;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;

/** Images that the SDK shows (avatars, shared images), loaded and cached through Glide. */
public final class FileShareUtil {

    private FileShareUtil() {
    }

    /** Drops the cached images of the ended session; call it off the main thread. */
    public static void clear(Context context) {
        Glide glide = Glide.get(context);
        glide.clearDiskCache();
        new Handler(Looper.getMainLooper()).post(glide::clearMemory);
    }
}

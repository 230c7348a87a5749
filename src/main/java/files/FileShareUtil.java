package files;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

/** Images that the SDK shows (avatars, shared images), loaded and cached through Glide. */
public final class FileShareUtil {

    private FileShareUtil() {
    }

    /** Drops the cached images of the ended session; call it off the main thread. */
    public static void clear(Context context) {
        // Glide is built on its first get.
        Glide glide = Glide.get(context);
        // Glide clears the disk cache only off the main thread and the memory cache only on it, so
        // the memory clear is posted.
        glide.clearDiskCache();
        new Handler(Looper.getMainLooper()).post(glide::clearMemory);
    }

    // The chat rows (app/chat/view)

    /**
     * Shows the image at the address in the view: cropped to fill it or to a circle as asked, the placeholder until
     * it is there and the error drawable if it fails; the listener is told first. The signature keys the cached copy.
     */
    public static void loadImage(ImageView view, String url, Drawable error, boolean centerCrop, boolean circle,
                                 RequestListener<Drawable> listener, Drawable placeholder, String signature) {
        // A radius of 0 leaves the corners as they are.
        load(view, url, error, centerCrop, circle, listener, placeholder, signature, 0);
    }

    /** Shows the image file in the view, its corners rounded by the radius (pixels). */
    public static void loadImage(ImageView view, File file, Drawable error, boolean centerCrop, boolean circle,
                                 RequestListener<Drawable> listener, Drawable placeholder, String signature, float radius) {
        load(view, file, error, centerCrop, circle, listener, placeholder, signature, radius);
    }

    private static void load(ImageView view, Object model, Drawable error, boolean centerCrop, boolean circle,
                             RequestListener<Drawable> listener, Drawable placeholder, String signature, float radius) {
        RequestOptions options = new RequestOptions().placeholder(placeholder).error(error);
        // Each transform replaces the one before, so the last one asked for here wins: rounded
        // corners over circle, circle over centre crop.
        if (centerCrop) options = options.centerCrop();
        if (circle) options = options.circleCrop();
        if (radius > 0) options = options.transform(new RoundedCorners(Math.round(radius)));
        // A new signature makes a new cache key, so a changed image is fetched again; null keys
        // the image by its address or file alone.
        if (signature != null) options = options.signature(new ObjectKey(signature));
        // Glide.with(view) ties the request to the view, and a later load into the same view
        // replaces it.
        Glide.with(view).load(model).apply(options).listener(listener).into(view);
    }
}

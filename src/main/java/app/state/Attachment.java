/*
 * Carries a file attachment's name, key, size, last-modified time, MIME type and file. The icon
 * argument is accepted but not stored. getCachedPath finds the attachment's location in CacheStore
 * by hashing its key through ChatSession.toHashKey.
 */
package app.state;

import android.graphics.drawable.Drawable;

import java.io.File;

import app.chat3.ChatSession;
import cache.CacheStore;

public class Attachment {

    String key;
    long size, lastModified;
    String mimeType, name;
    File file;

    public Attachment(String name, String key, long size, long lastModified, String mimeType, File file, Drawable icon) {
        this.size = size;
        this.key = key;
        this.name = name;
        this.mimeType = mimeType;
        this.lastModified = lastModified;
        this.file = file;
    }

    public File getFile(){
        return file;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    /**
     * The path comes from the hashed key, not from the file field, so attachments with equal keys
     * resolve to the same cached path.
     */
    public String getCachedPath(){
        return CacheStore.getInstance().getPath(ChatSession.toHashKey(key)).toString();
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }
}

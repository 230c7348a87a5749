package app.chat3;

import app.prefs.AppPreferences;
import app.util.TimeUtils;

/** Records which help articles have been synced from the server. */
public final class ArticleUtil {

    private ArticleUtil() {
    }

    /** After a listing was stored: all articles (categoryId null) or one category is now in step with the server. */
    public static void syncCategory(String categoryId) {
        // Only a listing of all articles (null or empty id) moves the shared sync time that
        // isArticleSyncNeeded reads. A single category only gets its in-memory mark.
        if (categoryId == null || categoryId.isEmpty()) {
            AppPreferences.getPreferences().edit().putLong("article_sync_time", TimeUtils.getCurrentTime()).apply();
        }
        // This runs for a full listing too, so a null id is marked as fetched as well.
        ChatPrefs.markCategoryFetched(categoryId);
    }
}

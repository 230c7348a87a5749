/*
 * Fetches help article categories from the portal on its own thread and reports to the listener on
 * the main thread, for success and failure alike. The class adds no send helper, so callers run it
 * with start(). Given ids are joined with commas and URL-encoded into one ids parameter; a null or
 * empty array asks for all categories. A refused reply passes its error code and message to
 * onFailure, and a thrown call reports 600.
 */
package utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zoho.livechat.android.listeners.FAQCategoryListener;

import java.util.ArrayList;
import java.util.Hashtable;

import app.chat3.ChatSession;
import app.http.HttpUtils;
import app.state.Category;

/** Fetches the help article categories (all, or those with the given ids) and hands them to the listener. */
public class CategoryListFetcher extends Thread {
    private final String[] categoryIds;
    private final FAQCategoryListener listener;

    public CategoryListFetcher(String[] categoryIds, FAQCategoryListener listener) {
        this.categoryIds = categoryIds;
        this.listener = listener;
    }

    @Override
    public void run() {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            String path = "/visitor/v2/" + ChatSession.getPortalName() + "/articles/categories";
            if (categoryIds != null && categoryIds.length > 0) {
                // For example {"a","b"} becomes ?ids=a%2Cb, as the encoder escapes the comma.
                path += "?ids=" + java.net.URLEncoder.encode(TextUtils.join(",", categoryIds), "UTF-8");
            }
            HttpUtils.Reply reply = HttpUtils.send("GET", path, null);
            if (!reply.isSuccess()) {
                main.post(() -> listener.onFailure(reply.errorCode(), reply.errorMessage()));
                return;
            }
            ArrayList<Category> categories = new ArrayList<>();
            Object data = reply.body == null ? null : reply.body.get("data");
            // A null body or a data value that is not a list yields an empty list, which still
            // goes to onSuccess; each item is cast to a Hashtable for Category.
            if (data instanceof ArrayList) {
                for (Object item : (ArrayList) data) {
                    categories.add(new Category((Hashtable) item));
                }
            }
            main.post(() -> listener.onSuccess(categories));
        } catch (Exception e) {
            ChatSession.logException(e);
            main.post(() -> listener.onFailure(600, "no network connection"));
        }
    }
}

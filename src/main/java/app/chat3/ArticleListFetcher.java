/*
 * Loads the portal's help-article list on a background thread, either to refresh the stored
 * articles (optionally for one category) or to answer a search. The first constructor reports
 * results to an FAQListener; the second carries a search query and has no listener. run() builds
 * the query string, calls the articles endpoint and replaces or adds articles in the content
 * provider. It then broadcasts "receivearticles" so receivers reload. Error replies and exceptions
 * become listener failure codes 608 and 600.
 */
package app.chat3;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import json.JsonUtils;
import api.ApiConfig;
import app.state.Article;
import app.util.StreamUtils;
import com.zoho.livechat.android.listeners.FAQListener;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.provider.ChatProvider;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

public class ArticleListFetcher extends Thread {
    /**
     * Null or empty means all categories: no category_id parameter is sent.
     */
    private String categoryId;
    /**
     * Zero leaves the limit parameter out of the URL.
     */
    private int limit;
    /**
     * Non-empty only when built with the search constructor; it switches run() from refresh mode
     * to search mode.
     */
    private String searchQuery = null;
    private FAQListener listener = null;

    public ArticleListFetcher(String categoryId, int limit, FAQListener listener) {
        this.categoryId = categoryId;
        this.limit = limit;
        this.listener = listener;
    }

    public ArticleListFetcher(String categoryId, int limit, String searchQuery) {
        this.categoryId = categoryId;
        this.limit = limit;
        this.searchQuery = searchQuery;
    }

    @SuppressWarnings("unchecked")
    public void run() {
        if (ChatSession.getPortalName() == null) {
            return;
        }
        ArrayList<Article> searchList = new ArrayList<Article>();

        try {
            String urlstr = ApiConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/articles",
                    ChatSession.getPortalName());
            // Example: category "c1", limit 10 and no search give
            // ...articles?app_id=<id>&category_id=c1&limit=10. The search text is URL-encoded as
            // UTF-8, while the category id is appended as given.
            urlstr += "?app_id=" + ChatSession.getAppId();
            if (this.searchQuery != null && this.searchQuery.length() > 0) {
                urlstr += "&search_query=" + URLEncoder.encode(this.searchQuery, "UTF-8");
            }
            if (this.categoryId != null && this.categoryId.length() > 0) {
                urlstr += "&category_id=" + this.categoryId;
            }
            if (this.limit != 0) {
                urlstr += "&limit=" + this.limit;
            }


            URL url = new URL(urlstr);
            ChatSession.logDebug("Get articles | url: " + urlstr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn = ChatSession.applyRequestHeaders(conn);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setInstanceFollowRedirects(true);
            int responseCode = conn.getResponseCode();
            ChatSession.logDebug("Get articles | status code: " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = StreamUtils.readString(conn.getInputStream());
                Hashtable<String, Object> result = (Hashtable<String, Object>) JsonUtils.parse(response);
                String objectType = ChatSession.asString(result.get("object"));
                ChatSession.logDebug("Get articles | object type: " + objectType);
                // Only a reply whose "object" field is "list" (in any case) touches stored
                // articles or the listener; any other 200 reply still falls through to the
                // broadcast below.
                if ("list".equalsIgnoreCase(objectType)) {
                    // A search answers only the matching articles: the stored ones stay.
                    if (this.searchQuery == null || this.searchQuery.length() == 0) {
                        // Refresh mode clears the category's stored articles before saving, so
                        // articles the server no longer returns disappear.
                        ChatSession.deleteArticles(this.categoryId);
                        ChatSession.logDebug("Deleting previous articles | category_id : " + this.categoryId);
                    }
                    // A missing "data" list skips saving, but the listener is still called with
                    // whatever is stored.
                    ArrayList<Hashtable<String, Object>> articles = (ArrayList<Hashtable<String, Object>>) result.get("data");
                    if (articles != null) {
                        ChatSession.logDebug("Get articles | total_count : " + articles.size());
                        for (int i = 0; i < articles.size(); i++) {
                            Hashtable<String, Object> article = articles.get(i);
                            ChatProvider.INSTANCE.saveArticle(MobilistenInitProvider.getAppContext().getContentResolver(), new Article(article));
                            if (this.searchQuery != null && this.searchQuery.length() > 0) {
                                // In search mode each match is also collected for the broadcast,
                                // as a separate Article built from the same map.
                                searchList.add(new Article(article));
                            }
                        }
                    }
                    if (listener != null) {
                        // The listener gets the articles read back from the store rather than the
                        // parsed list. A category id that the store doesn't recognize is reported
                        // as failure 608.
                        if (this.categoryId == null) {
                            listener.onSuccess(ChatSession.getArticles(null));
                        } else if (ChatSession.isValidCategoryId(this.categoryId)) {
                            listener.onSuccess(ChatSession.getArticles(this.categoryId));
                        } else {
                            listener.onFailure(608, "invalid category id");
                        }
                    }
                }

                // Search mode sends message "search_articles" with the query and the matches.
                // Otherwise the category is synced and a plain "articles" message tells receivers
                // to reload from the store.
                if (this.searchQuery != null && this.searchQuery.length() > 0) {
                    Intent intent = new Intent("receivearticles");
                    intent.putExtra("message", "search_articles");
                    intent.putExtra("search_query", this.searchQuery);
                    intent.putExtra("searchList", searchList);
                    LocalBroadcastManager.getInstance(MobilistenInitProvider.getAppContext()).sendBroadcast(intent);
                } else {
                    ArticleUtil.syncCategory(this.categoryId);
                    Intent intent = new Intent("receivearticles");
                    intent.putExtra("message", "articles");
                    LocalBroadcastManager.getInstance(MobilistenInitProvider.getAppContext()).sendBroadcast(intent);
                }
            } else {
                // On a non-200 status the error body is parsed. Only two shapes map to 608
                // "invalid category id": code 17001 with message "Invalid Category Id", or code
                // 1007 naming param "category_id". Any other error reaches no listener.
                Hashtable<String, Object> result = (Hashtable<String, Object>) JsonUtils.parse(StreamUtils.readString(conn.getErrorStream()));
                if (result.containsKey("error")) {
                    Hashtable<String, Object> error = (Hashtable<String, Object>) result.get("error");
                    if (error.containsKey("code")) {
                        if (17001==ChatSession.asInt(error.get("code"))) {
                            if (error.containsKey("message")) {
                                if("Invalid Category Id".equalsIgnoreCase(ChatSession.asString(error.get("message")))) {
                                    if (null != listener) {
                                        listener.onFailure(608, "invalid category id");
                                    }
                                }
                            }
                        } else if (1007==ChatSession.asInt(error.get("code"))) {
                            if("category_id".equalsIgnoreCase(ChatSession.asString(error.get("param")))) {
                                if (null != listener) {
                                    listener.onFailure(608, "invalid category id");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every exception, including a parse failure or a missing error stream, is reported to
            // the listener as 600 "no network connection".
            ChatSession.logException(e);
            if (listener != null) {
                listener.onFailure(600, "no network connection");
            }
        }
    }
}

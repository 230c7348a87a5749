/*
 * Fetches one help article by id on a background thread, stores it through the chat content
 * provider and tells local receivers that it arrived. The request goes to
 * /visitor/v2/{portal}/articles/{id} under the configured base URL, with the session's headers.
 * Only a 200 reply is parsed. Other statuses are dropped silently, and any failure is only logged.
 */
package app.chat3;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import json.JsonUtils;
import api.ApiConfig;
import app.state.Article;
import app.util.StreamUtils;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.provider.ChatProvider;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

public class ArticleFetcher extends Thread {

    private final String articleId;

    public ArticleFetcher(String articleId) {
        this.articleId = articleId;
    }

    @SuppressWarnings("unchecked")
    public void run() {
        // Without a portal name or an article id no URL can be built, so the thread ends with no
        // request and no broadcast.
        if (ChatSession.getPortalName() == null || this.articleId == null) {
            return;
        }
        try {
            String urlstr = ApiConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/articles/%2$s",
                    ChatSession.getPortalName(), this.articleId);


            URL url = new URL(urlstr);
            ChatSession.logDebug("Get article info | url: " + urlstr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn = ChatSession.applyRequestHeaders(conn);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setInstanceFollowRedirects(true);
            int responseCode = conn.getResponseCode();
            ChatSession.logDebug("Get article info | status code: " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = StreamUtils.readString(conn.getInputStream());
                ChatSession.logDebug("Get article info | response: " + response);
                Hashtable<String, Object> result = (Hashtable<String, Object>) JsonUtils.parse(response);
                // The article object sits under the reply's "data" key; a body that isn't a JSON
                // object ends in an exception, which the catch below logs.
                Hashtable<String, Object> article = (Hashtable<String, Object>) result.get("data");
                ChatProvider.INSTANCE.saveArticle(MobilistenInitProvider.getAppContext().getContentResolver(), new Article(article));
                // Receivers of "receivearticles" get message "articles" plus the id, which tells
                // them which stored article changed.
                Intent intent = new Intent("receivearticles");
                intent.putExtra("message", "articles");
                intent.putExtra("article_id", articleId);
                LocalBroadcastManager.getInstance(MobilistenInitProvider.getAppContext()).sendBroadcast(intent);

            }
        } catch (Exception e) {
            ChatSession.logException(e);
        }
    }

}

/*
 * Downloads a stylesheet on its own thread, using the chat session's request headers, and keeps
 * its trimmed text in the app's shared preferences under "article_css"; start() runs it.
 */
package app.chat3;

import android.content.SharedPreferences;

import app.prefs.AppPreferences;
import app.util.StreamUtils;

import java.net.HttpURLConnection;
import java.net.URL;

public class ArticleCssFetcher extends Thread {
    private final String url;

    public ArticleCssFetcher(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        try {

            URL cssUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) cssUrl.openConnection();
            conn = ChatSession.applyRequestHeaders(conn);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setInstanceFollowRedirects(true);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String response = StreamUtils.readString(conn.getInputStream());
                // A blank body or missing preferences leaves any earlier stored stylesheet in
                // place, and apply() writes the new value in the background.
                if (response.trim().length() > 0 && AppPreferences.getPreferences() != null) {
                    SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                    editor.putString("article_css", response.trim());
                    editor.apply();
                }
            }
        } catch (Exception e) {
            ChatSession.logException(e);
        }
    }
}

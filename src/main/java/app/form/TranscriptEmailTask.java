/*
 * Asks the server, on a background thread, to email a conversation's messages to a list of
 * addresses. The POST carries the address list and a fixed data value. A 204 reply is announced
 * only by a local refreshchat broadcast flagged sentmail. Any other reply, or an exception, goes
 * to the optional ExportCallback together with the chat id and an error code.
 */
package app.form;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.chat3.ChatSession;
import app.http.HttpUtils;
import app.network.UrlUtils;

public class TranscriptEmailTask extends Thread {

    private String chatId = null;
    private String conversationId = null;
    private ArrayList<String> addresses;
    /**
     * Holds the error body of a failed reply; empty until then.
     */
    private String response = "";
    private ExportCallback callback;

    /**
     * conversationId selects the URL, while chatId only labels the broadcast and the callback.
     */
    public TranscriptEmailTask(String chatId, String conversationId, ArrayList<String> addresses, ExportCallback callback) {
        this.chatId = chatId;
        this.conversationId = conversationId;
        this.addresses = addresses;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            String uri = UrlUtils.getServerUrl() +
                    String.format("/visitor/v2/%1$s/conversations/%2$s/mail", ChatSession.getScreenName(), conversationId);
            HttpURLConnection connection = ChatSession.addHeaders(
                    (HttpURLConnection) new URL(uri).openConnection());
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            Map<String, String> postData = new HashMap<>();
            postData.put("to_address", addresses.toString());
            postData.put("data", "messages");

            HttpUtils.writePostData(connection.getOutputStream(), postData);
            // Only 204 counts as success, so even a 200 takes the error path. On success the
            // callback is not called; the broadcast is the only signal.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "refreshchat");
                intent.putExtra("chid", chatId);
                intent.putExtra("sentmail", true);
                LocalBroadcastManager.getInstance(MobilistenInitProvider.getAppContext()).sendBroadcast(intent);
            } else {
                // Any other status reads the error body and reports the parsed code; an exception
                // reports -1, as a body without a code does.
                response = HttpUtils.readStream(connection.getErrorStream());
                int errorCode = ErrorCodeParser.getErrorCode(response);
                if (callback != null) {
                    callback.onResult(chatId, errorCode);
                }
                ChatSession.log("ChatTranscriptEmailExport | response | " + response);
            }
        } catch(Exception e) {
            ChatSession.logException(e);
            if (callback != null) {
                callback.onResult(chatId, -1);
            }
        }
    }
}

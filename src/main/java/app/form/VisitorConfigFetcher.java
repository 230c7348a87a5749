/*
 * Fetches the visitor form configuration for one visitor and session on a background thread, then
 * stores the result in ChatPrefs. The response is stored as an empty-form flag, as the last field
 * of a conversation-type form, or as the whole visitor form. Before storing, any field with blank
 * text gets a localized default label. Only after a 200 response is handled is the listener's
 * onFetched posted to the main handler, so the listener should be set before the thread runs.
 */
package app.form;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import app.livechat.SalesIQ;
import app.livechat.StringIds;

import app.util.StreamUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import app.state.FormMessage;

import app.state.VisitorForm;

import app.chat3.ChatPrefs;
import app.chat3.ChatSession;
import api.ApiConfig;
import json.JsonUtils;

public class VisitorConfigFetcher extends Thread {
    private String visitorId;
    private String sessionId;

    public interface Listener {
        void onFetched();
    }

    private Listener listener;

    public VisitorConfigFetcher(String visitorId, String sessionId) {
        this.visitorId = visitorId;
        this.sessionId = sessionId;
    }

    /**
     * Starts only when both ids are non-null; otherwise nothing runs and the listener never fires.
     * A second start on the same thread throws IllegalThreadStateException.
     */
    public void launchIfReady() {
        if (visitorId != null && sessionId != null) {
            start();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        // For visitorId "v1" and sessionId "s1" this yields
        // ".../fetchvisitorconfigurations.ls?avuid=v1&lsid=s1". The ids are appended without URL
        // encoding.
        String api = ApiConfig.getBaseUrl() + "/" + ChatSession.getPortalName() + "/fetchvisitorconfigurations.ls";
        api += "?avuid=" + visitorId + "&lsid=" + sessionId;
        if (!ChatSession.shouldKeepContext()) {
            api += "&clear_context=true";
        }

        ChatSession.logDebug("Form: API url: " + api);

        try {
            URL url = new URL(api);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The prepared connection replaces the local one, so the timeouts and redirect setting
            // below apply to whatever prepareConnection returns.
            connection = ChatSession.prepareConnection(connection);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);

            // Any status other than 200 ends the run quietly with no callback.
            int responseCode = connection.getResponseCode();
            ChatSession.logDebug("Form: API resp code: " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = StreamUtils.readStream(connection.getInputStream());
                ChatSession.logDebug("Form: API resp: " + response);

                // The response must be a JSON array whose first element holds "objString.form".
                // Any other shape throws, and the catch below then skips the callback.
                Hashtable form = (Hashtable) ((Hashtable)((ArrayList) JsonUtils.parse(response)).get(0)).get("objString");
                Hashtable visitorFormHashtable = (Hashtable) form.get("form");
                // An empty "form" object only sets the flag, but the listener is still notified.
                if (visitorFormHashtable != null && visitorFormHashtable.isEmpty()) {
                    ChatPrefs.setFormEmpty(true);
                }
                else {
                    ChatPrefs.setFormEmpty(false);
                    VisitorForm visitorForm = new VisitorForm(visitorFormHashtable);
                    ArrayList<FormMessage> messages = visitorForm.getFields();
                    // Fields without text get a default label based on the field they map to
                    for (FormMessage message : messages) {
                        // Whitespace-only text counts as blank. A field key not matched below, or
                        // an input with neither field nor custom field, gets the empty label.
                        if(message.getInput() != null && message.getText().trim().length() == 0) {
                            String label = "";
                            if(message.getInput().getField() != null) {
                                String key = message.getInput().getField().getKey();
                                if(key.equalsIgnoreCase("visitor_name")) {
                                    label = MobilistenInitProvider.getAppContext().getString(StringIds.visitorNameLabel);
                                }
                                else if(key.equalsIgnoreCase("visitor_email")) {
                                    label = MobilistenInitProvider.getAppContext().getString(StringIds.visitorEmailLabel);
                                }
                                else if(key.equalsIgnoreCase("visitor_phone")) {
                                    label = MobilistenInitProvider.getAppContext().getString(StringIds.visitorPhoneLabel);
                                }
                                else if(key.equalsIgnoreCase("campaign")) {
                                    label = MobilistenInitProvider.getAppContext().getString(StringIds.campaignLabel);
                                }
                            }
                            else if(message.getInput().getCustomField() != null) {
                                label = MobilistenInitProvider.getAppContext().getString(StringIds.customFieldLabel);
                            }
                            message.setText(label);
                        }
                    }
                    // A conversation form keeps only its last field. An empty field list makes the
                    // index -1, which throws into the catch below.
                    if(visitorForm.getType().equalsIgnoreCase("conversation")) {
                        ChatPrefs.setConversationField(messages.get(messages.size()-1));
                    }
                    else {
                        ChatPrefs.setVisitorForm(visitorForm);
                    }
                }
                // Posting runs the callback on the main handler's thread, after ChatPrefs is
                // already updated.
                SalesIQ.getApplicationManager().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onFetched();
                        }
                    }
                });
            }
        }
        catch (Exception e) {
            // Failures are logged and swallowed, so callers learn of them only through the missing
            // callback.
            ChatSession.logException(e);
        }
    }


}

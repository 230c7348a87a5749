/*
 * Sends one visitor message to the server's sendmessage.ls endpoint on its own thread and folds
 * the reply back into local state. run() issues a GET carrying avuid, the encoded text and
 * optional JSON meta, then marks the stored message Sent or Failure by chat id and sourceId. On
 * success the first reply element's objString decides the rest: the string "context_completed"
 * finishes the form flow, while a map updates the chat and becomes the next form prompt, which may
 * be saved as a message or used to assign a department. Callback and meta are read inside run, so
 * they must be set before start().
 */
package app.pex;

import app.chat.Message;
import app.store.MessageStore;
import app.livechat.SalesIQ;
import app.livechat.StringIds;
import app.state.Chat;
import app.state.ChatAgent;
import app.state.FormMessage;
import app.chat3.ChatPrefs;
import app.chat3.ChatSession;
import app.chat3.DepartmentUtils;

import app.util.StreamUtils;

import com.zoho.livechat.android.provider.ChatProvider;
import com.zoho.livechat.android.provider.MobilistenInitProvider;

import app.util.TimeUtils;

import api.ApiConfig;

import json.JsonUtils;

import listeners.ChatCallback;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

public class MessageSender extends Thread {
    /**
     * The chat the message belongs to; its id keys the status updates, and its counters and
     * department are updated and saved from the reply.
     */
    private Chat chat;
    /**
     * sourceId names the local message whose status is set to Sent or Failure.
     */
    private String avuid, message, sourceId;
    /**
     * Serialised to JSON and sent as the meta query parameter when set.
     */
    private Hashtable meta;
    private ChatCallback callback;

    public MessageSender(Chat chat, String avuid, String message, String sourceId) {
        this.chat = chat;
        this.avuid = avuid;
        this.message = message;
        this.sourceId = sourceId;
    }

    public void setCallback(ChatCallback callback) {
        this.callback = callback;
    }

    /** The same as setCallback: told what the server answered. */
    public void setListener(ChatCallback listener) {
        setCallback(listener);
    }

    public void setMeta(Hashtable meta) {
        this.meta = meta;
    }

    @Override
    public void run() {
        // Without both avuid and a message the thread ends at once and the stored message status
        // is left untouched.
        if (avuid != null && message != null) {
            HttpURLConnection conn = null;
            try {
                // Only msg and meta are URL-encoded; avuid is appended as given.
                String endPoint = ApiConfig.getBaseUrl() + "/" + ChatSession.getAppPath() + "/sendmessage.ls?avuid=" + avuid + "&msg=" + URLEncoder.encode(message, "UTF-8");

                if (meta != null) {
                    endPoint += "&meta=" + URLEncoder.encode(JsonUtils.toJson(meta), "UTF-8");
                }

                ChatSession.log("Form: SendMessage.ls url: " + endPoint);
                URL url = new URL(endPoint);
                conn = (HttpURLConnection) url.openConnection();
                conn = ChatSession.addHeaders(conn);
                // A connect or read timeout of 30 seconds raises an IOException, which marks the
                // message Failure.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);

                int code = conn.getResponseCode();

                ChatSession.log("Form: SendMessage.ls | code : " + code);

                // Any status other than 200 marks the message Failure, and so does a network error.
                if (code == 200) {
                    // Status becomes Sent before the body is parsed, so a parsing error
                    // afterwards, caught by the general handler, leaves it Sent.
                    MessageStore.updateMessageStatus(chat.getChatId(), sourceId, Message.MessageStatus.Sent);
                    String response = StreamUtils.readString(conn.getInputStream());
                    // The body must be a JSON array; only its first element's objString is used,
                    // as either a string or a map.
                    ArrayList<Hashtable> respList = (ArrayList<Hashtable>) JsonUtils.parse(response);

                    Object objString = respList.get(0).get("objString");
                    // A map reply also sets the last message time when mtime is present and raises
                    // the unread count by one.
                    if (!(objString instanceof String)) {
                        Hashtable jsonResp = (Hashtable) objString;
                        if (jsonResp.containsKey("mtime")) {
                            if (chat != null) {
                                chat.setLastMessageTime(ChatSession.asLong(jsonResp.get("mtime")));
                            }
                        }

                        if (chat != null) {
                            chat.setUnreadCount(chat.getUnreadCount() + 1);
                        }
                    }

                    if (chat != null) {
                        // The sequence id is recomputed from the previous one and the chat id on
                        // every 200 reply, and the chat is then saved once whatever objString
                        // holds.
                        chat.setLastSequenceId(MessageStore.computeSequenceId(chat.getLastSequenceId(), chat.getChatId()));
                    }

                    ChatProvider.INSTANCE.saveChat(chat);

                    if (objString instanceof String) {
                        // Case-insensitive match; any other string reply ends processing after the
                        // save above.
                        if ("context_completed".equalsIgnoreCase("" + objString)) {
                            // A chat without a department takes the first entry of the filtered
                            // list, e.g. of two departments the first; an empty list leaves it
                            // unset. When the chat already has a department, the stored
                            // conversation field is cleared instead.
                            if (chat != null && chat.getDepartmentId() == null) {
                                ArrayList<ChatAgent> depList = DepartmentUtils.getFilteredDepartments(false, null);
                                if (depList.size() > 0) {
                                    ChatAgent department = depList.get(0);
                                    chat.setDepartmentId(department.getId());
                                    chat.setDepartmentName(department.getName());
                                    ChatProvider.INSTANCE.saveChat(chat);
                                }
                            } else {
                                ChatPrefs.setConversationField(null);
                            }

                            // Form state is reset on this thread before onMessageSent is posted to
                            // the application's main handler, so the callback always sees the
                            // reset state.
                            ChatSession.resetFormState();
                            SalesIQ.getApplicationManager().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onMessageSent(chat.getChatId());
                                    }
                                }
                            });
                        }
                    } else {
                        Hashtable jsonResp = (Hashtable) objString;
                        // A map carrying errorMessage is not treated as a form step and nothing
                        // further is done with it.
                        if (!jsonResp.containsKey("errorMessage")) {
                            FormMessage message = new FormMessage(jsonResp);

                            // A step with meta but blank text gets a prompt: the field name is
                            // matched case-insensitively against visitor_name, visitor_email,
                            // visitor_phone and campaign; an unknown field leaves empty text, and
                            // no field with a campaign gets the campaign selection prompt.
                            if (message.getMeta() != null && message.getText().trim().length() == 0) {
                                String msg = "";
                                if (message.getMeta().getFieldName() != null) {
                                    String field = message.getMeta().getFieldName();
                                    if (field.equalsIgnoreCase("visitor_name")) {
                                        msg = MobilistenInitProvider.getAppContext().getString(StringIds.visitorNamePrompt);
                                    } else if (field.equalsIgnoreCase("visitor_email")) {
                                        msg = MobilistenInitProvider.getAppContext().getString(StringIds.visitorEmailPrompt);
                                    } else if (field.equalsIgnoreCase("visitor_phone")) {
                                        msg = MobilistenInitProvider.getAppContext().getString(StringIds.visitorPhonePrompt);
                                    } else if (field.equalsIgnoreCase("campaign")) {
                                        msg = MobilistenInitProvider.getAppContext().getString(StringIds.campaignPrompt);
                                    }
                                } else if (message.getMeta().getCampaign() != null) {
                                    msg = MobilistenInitProvider.getAppContext().getString(StringIds.campaignSelectionPrompt);
                                }

                                message.setText(msg);
                            }

                            // The step, with any filled-in prompt, becomes the current
                            // conversation field.
                            ChatPrefs.setConversationField(message);

                            ChatSession.log("Form: SendMessage.ls resp: " + message.toString());

                            String senderName = null, senderType = null;
                            boolean bot = false;
                            // Sender values come from the chat only when its status is 5;
                            // otherwise, or when blank, the type falls back to form_sender and the
                            // name to the step's agent name, then to the default sender string.
                            if (chat.getStatus() == 5) {
                                senderName = chat.getDisplayName();
                                bot = chat.isBot();
                                senderType = chat.getSenderName();
                            }

                            if (senderType == null || senderType.trim().isEmpty()) {
                                senderType = "form_sender";
                            }

                            if (senderName == null || senderName.trim().isEmpty()) {
                                senderName = message.getAgentName();
                            }

                            if (senderName == null || senderName.trim().isEmpty()) {
                                senderName = MobilistenInitProvider.getAppContext().getString(StringIds.defaultSenderName);
                            }

                            // The reply's mtime is the message time when present, otherwise the
                            // current time.
                            long time = jsonResp.get("mtime") != null ? ChatSession.asLong(jsonResp.get("mtime")) : TimeUtils.getCurrentTime();

                            if (message.getMeta() != null) {
                                Message msgWithMeta = null;
                                Message.Meta meta = null;
                                // For a campaign step the departments decide the outcome: a chat
                                // already naming a department posts onAgentAssigned for the first
                                // entry matching that name case-insensitively; otherwise more than
                                // one department saves a prompt message for choosing, exactly one
                                // is assigned, saved and reported, and none does nothing.
                                if (message.getMeta().getCampaign() != null) {
                                    // The filter flag is true when the chat status is 5 or 6.
                                    ArrayList<ChatAgent> depList = DepartmentUtils.getFilteredDepartments((chat.getStatus() == 5 || chat.getStatus() == 6), null);
                                    if (chat != null && chat.getDepartmentName() != null) {
                                        for (int i = 0; i < depList.size(); i++) {
                                            ChatAgent department = depList.get(i);
                                            if (department.getName().equalsIgnoreCase(chat.getDepartmentName())) {
                                                SalesIQ.getApplicationManager().getMainHandler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onAgentAssigned(department, chat.getChatId());
                                                        }
                                                    }
                                                });
                                                break;
                                            }
                                        }
                                    } else {
                                        if (depList.size() > 1) {
                                            msgWithMeta = MessageStore.buildMessage(chat, message.getText(), time, senderType, senderName, null, Message.MessageType.Text, Message.MessageStatus.Sent);
                                            msgWithMeta = Message.withBot(msgWithMeta, bot);
                                            meta = MessageStore.buildFormMeta(message.getMeta());
                                            meta = Message.Meta.withFormMessage(meta, true);
                                        } else if (depList.size() == 1) {
                                            ChatAgent department = depList.get(0);

                                            chat.setDepartmentId(department.getId());
                                            chat.setDepartmentName(department.getName());

                                            ChatProvider.INSTANCE.saveChat(chat);

                                            SalesIQ.getApplicationManager().getMainHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (callback != null) {
                                                        callback.onAgentAssigned(department, chat.getChatId());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // Non-campaign steps are always built into a message; form
                                    // meta is attached and flagged only when buildFormMeta returns
                                    // one.
                                    msgWithMeta = MessageStore.buildMessage(chat, message.getText(), time, senderType, senderName, "", Message.MessageType.Text, Message.MessageStatus.Sent);
                                    msgWithMeta = Message.withBot(msgWithMeta, bot);
                                    meta = MessageStore.buildFormMeta(message.getMeta());
                                    if (meta != null) {
                                        meta = Message.Meta.withFormMessage(meta, true);
                                    }
                                }

                                if (msgWithMeta != null) {
                                    // Saved only when a message was built; the matched-name and
                                    // single-department cases save nothing here.
                                    MessageStore.saveMessage(meta != null ? Message.withMeta(msgWithMeta, meta) : msgWithMeta, 3L, true);
                                }
                            }
                        }
                    }
                } else {
                    MessageStore.updateMessageStatus(chat.getChatId(), sourceId, Message.MessageStatus.Failure);
                }
            } catch (IOException exception) {
                MessageStore.updateMessageStatus(chat.getChatId(), sourceId, Message.MessageStatus.Failure);
                ChatSession.logException(exception);
            } catch (Exception exception) {
                // Other exceptions, such as a malformed reply, are only logged and leave the
                // status as set so far.
                ChatSession.logException(exception);
            } finally {
                // The connection is released on every path once it was opened.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}

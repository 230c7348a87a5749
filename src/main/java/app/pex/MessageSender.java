package app.pex;

import messages.Message2;
import storage.MessageStore;
import livechat.AppRuntime;
import app.livechat.StringIds;
import models.Chat;
import app.state.ChatAgent;
import models.FormMessage;
import utils.ChatPrefs;
import app.chat3.ChatSession;
import app.chat3.DepartmentUtils;

import streams.StreamUtils;

import com.zoho.livechat.android.provider.ChatProvider;
import com.zoho.livechat.android.provider.MobilistenInitProvider;

import common.TimeUtils;

import api.ApiConfig;

import json.JsonUtils;

import callbacks.ChatCallback;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One send per thread: posts the message over HTTP, then updates the stored status, the chat and
 * the form flow from the reply.
 */
public class MessageSender extends Thread {
    private Chat chat;
    private String avuid, message, sourceId;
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

    public void setMeta(Hashtable meta) {
        this.meta = meta;
    }

    @Override
    public void run() {
        // Nothing is sent or updated when avuid or message is null.
        if (avuid != null && message != null) {
            try {
                // The message and meta are URL-encoded as UTF-8; avuid is used as given.
                String endPoint = ApiConfig.getBaseUrl() + "/" + ChatSession.getAppPath() + "/sendmessage.ls?avuid=" + avuid + "&msg=" + URLEncoder.encode(message, "UTF-8");

                if (meta != null) {
                    endPoint += "&meta=" + URLEncoder.encode(JsonUtils.toJson(meta), "UTF-8");
                }

                ChatSession.log("Form: SendMessage.ls url: " + endPoint);
                URL url = new URL(endPoint);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn = ChatSession.configureConnection(conn);
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);

                int code = conn.getResponseCode();

                ChatSession.log("Form: SendMessage.ls | code : " + code);

                // Any status other than 200 marks the message Failure; an exception leaves the
                // status as it was.
                if (code == 200) {
                    MessageStore.updateMessageStatus(chat.getChatId(), sourceId, Message2.MessageStatus.Sent);
                    String response = StreamUtils.readStream(conn.getInputStream());
                    ArrayList<Hashtable> respList = (ArrayList<Hashtable>) JsonUtils.parseJson(response);

                    // "objString" is either a status string such as "context_completed" or a form
                    // reply table.
                    Object objString = respList.get(0).get("objString");
                    if (!(objString instanceof String)) {
                        Hashtable jsonResp = (Hashtable) objString;
                        if (jsonResp.containsKey("mtime")) {
                            if (chat != null) {
                                chat.setLastMessageTime(ChatSession.parseServerTime(jsonResp.get("mtime")));
                            }
                        }

                        if (chat != null) {
                            // The unread count goes up by one only for a table reply.
                            chat.setUnreadCount(chat.getUnreadCount() + 1);
                        }
                    }

                    if (chat != null) {
                        chat.setLastSequenceId(MessageStore.computeSequenceId(chat.getLastSequenceId(), chat.getChatId()));
                    }

                    ChatProvider.INSTANCE.saveChat(chat);

                    if (objString instanceof String) {
                        // When the form is completed, a chat with no department gets the first
                        // filtered one; otherwise the last form response is cleared.
                        if ("context_completed".equalsIgnoreCase("" + objString)) {
                            if (chat != null && chat.getDepartmentId() == null) {
                                ArrayList<ChatAgent> depList = DepartmentUtils.getFilteredDepartments(false, null);
                                if (depList.size() > 0) {
                                    ChatAgent department = depList.get(0);
                                    chat.setDepartmentId(department.getId());
                                    chat.setDepartmentName(department.getName());
                                    ChatProvider.INSTANCE.saveChat(chat);
                                }
                            } else {
                                ChatPrefs.setLastFormResponse(null);
                            }

                            ChatSession.resetFormState();
                            AppRuntime.getApplicationManager().getMainHandler().post(new Runnable() {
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
                        if (!jsonResp.contains("errorMessage")) {
                            FormMessage message = new FormMessage(jsonResp);

                            // An empty form prompt is filled with a localized prompt chosen by
                            // field name, or a campaign prompt.
                            if (message.getMeta() != null && message.getText().trim().length() == 0) {
                                String msg = "";
                                if (message.getMeta().getFormField() != null) {
                                    String field = message.getMeta().getFormField().getName();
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

                            ChatPrefs.setLastFormResponse(message);

                            ChatSession.log("Form: SendMessage.ls resp: " + message.toString());

                            String senderName = null, senderType = null;
                            boolean bot = false;
                            // In status 5 the sender details come from the chat; missing values
                            // fall back to the form sender type and the agent or default name.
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

                            long time = jsonResp.get("mtime") != null ? ChatSession.parseServerTime(jsonResp.get("mtime")) : TimeUtils.currentTime();

                            if (message.getMeta() != null) {
                                Message2 msgWithMeta = null;
                                Message2.Meta meta = null;
                                if (message.getMeta().getCampaign() != null) {
                                    // A named department on the chat only triggers
                                    // onAgentAssigned; otherwise more than one choice shows the
                                    // form, and exactly one is assigned.
                                    ArrayList<ChatAgent> depList = DepartmentUtils.getFilteredDepartments((chat.getStatus() == 5 || chat.getStatus() == 6), null);
                                    if (chat != null && chat.getDepartmentName() != null) {
                                        for (int i = 0; i < depList.size(); i++) {
                                            ChatAgent department = depList.get(i);
                                            if (department.getName().equalsIgnoreCase(chat.getDepartmentName())) {
                                                AppRuntime.getApplicationManager().getMainHandler().post(new Runnable() {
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
                                            msgWithMeta = MessageStore.buildMessage(chat, message.getText(), time, senderType, senderName, null, Message2.MessageType.Text, Message2.MessageStatus.Sent);
                                            msgWithMeta = Message2.withBot(msgWithMeta, bot);
                                            meta = MessageStore.buildFormMeta(message.getMeta());
                                            meta = Message2.Meta.withFormMessage(meta, true);
                                        } else if (depList.size() == 1) {
                                            ChatAgent department = depList.get(0);

                                            chat.setDepartmentId(department.getId());
                                            chat.setDepartmentName(department.getName());

                                            ChatProvider.INSTANCE.saveChat(chat);

                                            AppRuntime.getApplicationManager().getMainHandler().post(new Runnable() {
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
                                    msgWithMeta = MessageStore.buildMessage(chat, message.getText(), time, senderType, senderName, "", Message2.MessageType.Text, Message2.MessageStatus.Sent);
                                    msgWithMeta = Message2.withBot(msgWithMeta, bot);
                                    meta = MessageStore.buildFormMeta(message.getMeta());
                                    if (meta != null) {
                                        meta = Message2.Meta.withFormMessage(meta, true);
                                    }
                                }

                                // When one department was assigned automatically, msgWithMeta
                                // stays null and nothing is saved.
                                if (msgWithMeta != null) {
                                    MessageStore.saveMessage(meta != null ? Message2.withMeta(msgWithMeta, meta) : msgWithMeta, 3L, true);
                                }
                            }
                        }
                    }
                } else {
                    MessageStore.updateMessageStatus(chat.getChatId(), sourceId, Message2.MessageStatus.Failure);
                }
            } catch (Exception exception) {
                ChatSession.logException(exception);
            }
        }
    }
}

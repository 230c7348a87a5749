package tasks;

import android.content.ContentValues;

import com.zoho.livechat.android.provider.Contracts;
import com.zoho.livechat.android.provider.MobilistenInitProvider;

import app.chat3.ChatSession;
import app.http.HttpUtils;
import app.state.Chat;

/**
 * Asks the server for the state of the visitor's chat of this visit (GET .../conversations/{id}) and stores an ended
 * one as ended (status 4); markEnded stores it ended also when the server has no such chat any more.
 */
public class ChatStatusTask extends Thread {
    private final String visitId;
    private final boolean markEnded;

    public ChatStatusTask(String visitId, boolean markEnded) {
        this.visitId = visitId;
        this.markEnded = markEnded;
    }

    public void execute() {
        start();
    }

    @Override
    public void run() {
        for (Chat chat : ChatSession.getAllChats()) {
            // A null visitId checks no chat. Chats without a visitorId are skipped, since that
            // value is the conversation in the path.
            if (visitId == null || !visitId.equals(chat.getVisitId()) || chat.getVisitorId() == null) continue;
            try {
                HttpUtils.Reply reply = HttpUtils.send("GET",
                        "/visitor/v2/" + ChatSession.getScreenName() + "/conversations/" + chat.getVisitorId(), null);
                // Only a successful reply with status "ended" counts as ended, or a 404 when
                // markEnded is set. For example, a 500 or an "open" reply leaves the chat as
                // stored.
                boolean ended = reply.isSuccess() ? "ended".equals(reply.data().get("status")) : markEnded && reply.status == 404;
                if (ended) {
                    ContentValues values = new ContentValues();
                    values.put("STATUS", 4);
                    MobilistenInitProvider.getAppContext().getContentResolver().update(
                            Contracts.ConversationsContract.CONTENT_URI, values, "CHATID = ?", new String[]{chat.getId()});
                }
            } catch (Exception e) {
                // One chat's failure is logged and the loop goes on with the next chat.
                ChatSession.logException(e);
            }
        }
    }
}

/*
 * Robolectric tests that call the static SalesIQ entry points and then check where each value
 * lands: in the shared preferences from AppPreferences, in ChatSession, in the conversations
 * content provider, or on the stub server that Sdk.start returns. Tests that need a running SDK
 * call Sdk.start first and use Sdk.await for work that finishes later, while chatSettings and
 * conversationsAllOrOfOneType also check how calls behave before that start. storeChat writes
 * conversations straight into the provider, and chat launches are seen as the intents recorded by
 * the Robolectric shadow of a host activity.
 */
package app.livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zoho.livechat.android.listeners.ConversationListener;
import com.zoho.livechat.android.provider.Contracts;
import com.zoho.livechat.android.ui.activities.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.chat3.ChatPrefs;
import app.chat3.ChatSession;
import app.form.PresenceTask;
import app.prefs.AppPreferences;
import app.state.Chat;
import config.ConversationType;
import exceptions.InvalidEmailException;
import options.ChatComponent;
import stub.StubServer;
import support.Sdk;

/** What the host app sets is stored where the SDK reads it; conversations; starting a chat. */
@RunWith(RobolectricTestRunner.class)
public class SalesIQSettingsTest {

    /**
     * Reads the same preferences object that the SalesIQ setters write to, so assertions see the
     * values exactly as the code under test stored them.
     */
    private static SharedPreferences prefs() {
        return AppPreferences.getPreferences();
    }

    /**
     * Inserts one conversation row through the content resolver without going through the SDK,
     * setting only these four columns; in these tests a row with status 2 is treated as an open
     * chat and one with status 4 as an ended chat.
     */
    private static void storeChat(String chatId, String question, int status, int unread) {
        ContentValues row = new ContentValues();
        row.put("CHATID", chatId);
        row.put("QUESTION", question);
        row.put("STATUS", status);
        row.put("UNREAD_COUNT", unread);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Contracts.ConversationsContract.CONTENT_URI, row);
    }

    /**
     * The server learns the token asynchronously, so the test waits for the pushstatus flag before
     * it reads the visitor record the stub holds; the boolean argument reaches the server as the
     * test_device parameter, in text form.
     */
    @Test
    public void pushTokenIsStoredAndRegisteredOnce() {
        StubServer server = Sdk.start();

        SalesIQ.PushSettings.registerPush("token1", true);
        Sdk.await(() -> prefs().getBoolean("pushstatus", false));
        assertEquals("token1", server.app.visitor(ChatSession.getVisitorId()).pushToken);
        assertEquals("true", server.app.visitor(ChatSession.getVisitorId()).pushParams.get("test_device"));

        // The same token again sends nothing.
        long requests = support.Stub.count("POST /visitor/v2/portal1/visitors/" + ChatSession.getVisitorId() + "/push");
        // The push request count is taken before the repeat, so an equal count afterwards shows
        // that no second push POST was issued for the unchanged token.
        SalesIQ.PushSettings.registerPush("token1", true);
        assertEquals(requests, support.Stub.count("POST /visitor/v2/portal1/visitors/" + ChatSession.getVisitorId() + "/push"));

        // Without the server's leave to push, a new token is kept but not sent.
        prefs().edit().remove("pushallowed").commit();
        // pushstatus was true after the first registration, so its absence now shows that this
        // registration removed it; the new token still becomes ChatSession's FCM id.
        SalesIQ.PushSettings.registerPush("token2", false);
        assertEquals("token2", ChatSession.getFcmId());
        assertFalse(prefs().contains("pushstatus"));
        assertEquals(requests, support.Stub.count("POST /visitor/v2/portal1/visitors/" + ChatSession.getVisitorId() + "/push"));
    }

    /**
     * Each switch is read back with a default opposite to the expected value, so a missing key
     * makes the assertion fail instead of passing on the default.
     */
    @Test
    public void pushSwitchesAndUnreadCount() {
        SalesIQ.PushSettings.enableInApp();
        assertTrue(prefs().getBoolean("enableinapp", false));
        SalesIQ.PushSettings.disableInApp();
        assertFalse(prefs().getBoolean("enableinapp", true));
        SalesIQ.PushSettings.setLauncherIcon(7);
        assertEquals(7, prefs().getInt("ic_launcher", 0));

        // getUnreadCount sums the unread column across the stored rows: 2 + 3 + 0 = 5, where the
        // third row has status 4 and adds nothing.
        storeChat("c1", "a", 2, 2);
        storeChat("c2", "b", 2, 3);
        storeChat("c3", "c", 4, 0);
        assertEquals(5, SalesIQ.PushSettings.getUnreadCount());
    }

    @Test
    public void visitorDetails() {
        // A malformed address is rejected without an exception, and getEmail stays null.
        SalesIQ.VisitorInfo.setEmail("not an address");
        assertNull(SalesIQ.VisitorInfo.getEmail());
        SalesIQ.VisitorInfo.setEmail("ann@example.org");
        assertEquals("ann@example.org", SalesIQ.VisitorInfo.getEmail());
        // Without a name, the part before '@' becomes the visitor's name; a set name stays.
        assertEquals("ann", ChatSession.getDisplayName());
        // The second address has a different local part, so a name still derived from the email
        // would change; after setName, it must not.
        SalesIQ.VisitorInfo.setName("Ann Lee");
        SalesIQ.VisitorInfo.setEmail("other@example.org");
        assertEquals("Ann Lee", ChatSession.getDisplayName());

        SalesIQ.VisitorInfo.setPhone("+1 555 0100");
        assertEquals("+1 555 0100", SalesIQ.VisitorInfo.getPhone());
        SalesIQ.VisitorInfo.addCustomData("plan", "gold");
        // A null value for an existing key leaves the earlier value in place; it neither removes
        // nor overwrites it.
        SalesIQ.VisitorInfo.addCustomData("plan", null);
        assertEquals("gold", SalesIQ.VisitorInfo.getCustomData().get("plan"));
    }

    @Test
    public void chatSettings() {
        // Unlike VisitorInfo.setEmail, setVisitorEmail reports a bad address by throwing
        // InvalidEmailException; the first block fails if nothing is thrown, and the second fails
        // if a valid address throws.
        try {
            SalesIQ.ChatApi.setVisitorEmail("nope");
            fail();
        } catch (InvalidEmailException expected) {
        }
        try {
            SalesIQ.ChatApi.setVisitorEmail("bob@example.org");
        } catch (InvalidEmailException e) {
            fail();
        }
        assertEquals("bob@example.org", ChatSession.getVisitorEmail());

        // Wait time and enabled are taken only once the SDK was started.
        int defaultWait = SalesIQ.ChatApi.getWaitTime();
        // defaultWait is captured first, so the check holds whatever the default number is; before
        // the start, both setters leave their values unchanged.
        SalesIQ.ChatApi.setWaitTime(30);
        SalesIQ.ChatApi.setChatEnabled(true);
        assertEquals(defaultWait, SalesIQ.ChatApi.getWaitTime());
        assertFalse(SalesIQ.ChatApi.isChatEnabled());
        // After the start, the same two calls take effect: 30 is read back and chat reports
        // enabled.
        Sdk.start();
        SalesIQ.ChatApi.setWaitTime(30);
        SalesIQ.ChatApi.setChatEnabled(true);
        assertEquals(30, SalesIQ.ChatApi.getWaitTime());
        assertTrue(SalesIQ.ChatApi.isChatEnabled());

        // ChatComponent.rating is stored under its own boolean key, component_rating.
        SalesIQ.ChatApi.setComponentEnabled(ChatComponent.rating, false);
        assertFalse(prefs().getBoolean("component_rating", true));
        // Chat mode is kept under the showLaucher key, which resetSession is expected to preserve
        // in the other test class.
        SalesIQ.ChatApi.setChatMode(true);
        assertTrue(prefs().getBoolean("showLaucher", false));
        // Visibility is read back through ChatSession.isChatAllowed rather than a preference key.
        SalesIQ.ChatApi.setChatVisibility(false);
        assertFalse(ChatSession.isChatAllowed());
        // embedstatus is written directly instead of waiting for the server to report
        // availability; isOnline must then return true.
        prefs().edit().putBoolean("embedstatus", true).commit();
        assertTrue(SalesIQ.ChatApi.isOnline());
    }

    @Test
    public void conversationActionAndDebugSettings() {
        // A title made only of spaces is not stored at all, so the test checks that the key is
        // absent.
        SalesIQ.ConversationSettings.setConversationTitle("  ");
        assertFalse(prefs().contains("conversation_title"));
        SalesIQ.ConversationSettings.setConversationTitle("Support");
        assertEquals("Support", prefs().getString("conversation_title", null));
        SalesIQ.ConversationSettings.setConversationEnabled(false);
        assertFalse(prefs().getBoolean("enableconversation", true));
        // The action timeout is read back with getLong, so it is stored as a long value.
        SalesIQ.ActionSettings.setTimeout(2000);
        assertEquals(2000, prefs().getLong("timeout", 0));
        // ChatPrefs.debugMode is static and outlives this test, so it is switched back off after
        // the check.
        SalesIQ.setDebugMode(true);
        assertTrue(ChatPrefs.debugMode);
        SalesIQ.setDebugMode(false);

        // Adding the same id twice keeps a single entry, and removing it leaves an empty list
        // rather than null, since isEmpty on null would throw.
        SalesIQ.ConversationIds.addConversationId("x");
        SalesIQ.ConversationIds.addConversationId("x");
        assertEquals(List.of("x"), SalesIQ.ConversationIds.getConversationIds());
        SalesIQ.ConversationIds.removeConversationId("x");
        assertTrue(SalesIQ.ConversationIds.getConversationIds().isEmpty());
    }

    @Test
    public void globalListenerHearsWhenOperatorsComeOnline() {
        StubServer server = Sdk.start();
        // The sales department is added only if the stub lacks it, then marked available, so the
        // presence check finds an operator online.
        if (server.departments.department("sales") == null) server.departments.add("sales", "Sales", false);
        server.departments.department("sales").available = true;
        List<String> events = new ArrayList<>();
        // The listener keeps only the event name and ignores data and extra.
        SalesIQ.setListener((event, data, extra) -> events.add(event));

        // Running PresenceTask for the app id is what makes the SDK fire the event; the test waits
        // for any event, then requires that exactly one arrived, OPERATOR_ONLINE.
        new PresenceTask(ChatSession.getAppId()).start();
        Sdk.await(() -> !events.isEmpty());
        assertEquals(List.of("OPERATOR_ONLINE"), events);
    }

    @Test
    public void conversationsAllOrOfOneType() {
        List<String> told = new ArrayList<>();
        // Both outcomes go into one list, chat ids on success and the error code as text on
        // failure, so every assertion compares plain strings.
        ConversationListener listener = new ConversationListener() {
            public void onSuccess(ArrayList<Chat> conversations) {
                for (Chat chat : conversations) told.add(chat.getId());
            }

            public void onFailure(int code, String message) {
                told.add(String.valueOf(code));
            }
        };
        // Before Sdk.start the fetch fails with code 500, and it does so before the call returns,
        // because the list is checked without waiting.
        SalesIQ.ChatApi.fetchConversations(listener);
        assertEquals(List.of("500"), told);

        Sdk.start();
        storeChat("open1", "Hello", 2, 0);
        storeChat("ended1", "Bye", 4, 0);
        told.clear();
        // The unfiltered fetch returns both the status 2 and the status 4 rows; only the count is
        // checked, so the order is left open.
        SalesIQ.ChatApi.fetchConversations(listener);
        assertEquals(2, told.size());
        told.clear();
        // Filtering by CLOSED keeps only the status 4 row.
        SalesIQ.ChatApi.fetchConversationsFor(ConversationType.CLOSED, listener);
        assertEquals(List.of("ended1"), told);
    }

    @Test
    public void startChatOpensTheChatScreenWithTheQuestion() {
        StubServer server = Sdk.start();
        // A plain activity is built, set up and made current, so startChat has something to launch
        // from and its intents can be read from that activity's shadow.
        ActivityController<android.app.Activity> host = Robolectric.buildActivity(android.app.Activity.class).setup();
        SalesIQ.getApplicationManager().setCurrentActivity(host.get());

        // No operator online and no offline messages: no chat starts.
        prefs().edit().putBoolean("embedstatus", false).commit();
        SalesIQ.VisitorInfo.startChat("Where is my order?");
        // getNextStartedActivity returns null when nothing was started, and each call consumes one
        // intent, so every later check reads only the launch just made.
        assertNull(shadowOf(host.get()).getNextStartedActivity());

        prefs().edit().putBoolean("embedstatus", true).commit();
        SalesIQ.VisitorInfo.startChat("Where is my order?");
        Intent started = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        // With no stored conversation, the chat screen opens with chid temp_chid and carries the
        // question as an extra.
        assertEquals("temp_chid", started.getStringExtra("chid"));
        assertEquals("Where is my order?", started.getStringExtra("question"));

        // An open conversation is taken up again, without the question.
        storeChat("c9", "Earlier", 2, 0);
        SalesIQ.VisitorInfo.startChat("Another question");
        started = shadowOf(host.get()).getNextStartedActivity();
        // c9 is the only stored row and has status 2, so the resumed chid must be c9 even though a
        // different question was passed.
        assertEquals("c9", started.getStringExtra("chid"));
        assertFalse(started.hasExtra("question"));

        // The other ways in: with a message, with the host's defaults, the latest open conversation.
        SalesIQ.ChatApi.openChatWithMessage("Hi");
        assertEquals("Hi", shadowOf(host.get()).getNextStartedActivity().getStringExtra("question"));
        // The title set here is carried into the intent as the title extra, and
        // openChatWithDefaults starts a new chat (temp_chid) although c9 is still open.
        SalesIQ.ChatApi.setChatTitle("Help desk");
        SalesIQ.ChatApi.openChatWithDefaults();
        started = shadowOf(host.get()).getNextStartedActivity();
        assertEquals("temp_chid", started.getStringExtra("chid"));
        assertEquals("Help desk", started.getStringExtra("title"));
        // openChatScreen returns to c9, the one open conversation in the provider.
        SalesIQ.ChatApi.openChatScreen();
        assertEquals("c9", shadowOf(host.get()).getNextStartedActivity().getStringExtra("chid"));

        // Without a network only a stored conversation opens; a new chat is refused with a toast.
        RuntimeEnvironment.getApplication().getContentResolver().delete(Contracts.ConversationsContract.CONTENT_URI, null, null);
        // All rows were deleted first, so no stored conversation is left to open; with no active
        // network the request is refused, and ShadowToast reports the text of the last toast
        // shown.
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SalesIQ.VisitorInfo.startChat("Offline question");
        assertNull(shadowOf(host.get()).getNextStartedActivity());
        assertEquals("No network connection", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}

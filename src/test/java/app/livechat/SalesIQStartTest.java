/*
 * Robolectric tests for bringing an SDK session up and down: SalesIQ.init against the stub server,
 * logout and resetSession, and registering and unregistering a user id. Sdk.start or Sdk.init
 * brings the SDK up, and Sdk.init is compared against a text result, either "success" or an error
 * code followed by a message. Effects that reach the server later are awaited with Sdk.await,
 * while preferences and ChatSession are read directly to see what was kept or cleared.
 */
package app.livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.zoho.livechat.android.listeners.RegisterListener;
import com.zoho.livechat.android.listeners.UnRegisterListener;
import com.zoho.livechat.android.provider.Contracts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import api.ApiConfig;
import app.chat3.ChatSession;
import app.prefs.AppPreferences;
import stub.StubServer;
import support.Sdk;
import support.Stub;

/** SalesIQ.init, logout / resetSession, registerUser / unregisterUser. */
@RunWith(RobolectricTestRunner.class)
public class SalesIQStartTest {

    private static SharedPreferences prefs() {
        return AppPreferences.getPreferences();
    }

    @Test
    public void initFetchesTheAppSettingsAndConnects() {
        StubServer server = Sdk.start();

        assertEquals(Sdk.SCREEN_NAME, ChatSession.getScreenName());
        assertTrue(ChatSession.isEnabled());
        // After the start, the visitor must exist on the stub, and the stored anonymous id is
        // anon_ followed by the visitor id: for a visitor v1, anon_v1.
        assertNotNull(server.app.visitor(ChatSession.getVisitorId()));
        assertEquals("anon_" + ChatSession.getVisitorId(), prefs().getString("annonid", null));
        // The login reply of the real-time connection was taken; the article style sheet the settings name is fetched.
        assertNotNull(prefs().getString("sid", null));
        // The style sheet arrives later, so the test polls until the stored article_css equals the
        // one the stub serves.
        Sdk.await(() -> server.articles.css.equals(prefs().getString("article_css", null)));
    }

    @Test
    public void secondInitWithTheSameKeysAnswersAtOnce() {
        Sdk.start();
        // The appsettings request count is taken after the first start, so an unchanged count
        // afterwards shows that the second init made no new settings request.
        long requests = support.Stub.count("GET /visitor/v2/appsettings");
        List<String> told = new ArrayList<>();

        // With the same keys already in use, both callbacks run before init returns, the
        // completion callback first and then onSuccess, which is why the list is checked at once
        // and in that order.
        SalesIQ.init(RuntimeEnvironment.getApplication(), Sdk.APP_KEY, Sdk.ACCESS_KEY, null, () -> told.add("complete"),
                new callbacks.InitCallback() {
                    public void onSuccess() {
                        told.add("success");
                    }

                    public void onFailure(int code, String message) {
                        told.add("failure");
                    }
                }, null);

        assertEquals(List.of("complete", "success"), told);
        assertEquals(requests, support.Stub.count("GET /visitor/v2/appsettings"));
    }

    @Test
    public void initReportsBadKeysAndMissingNetwork() {
        Stub.server();
        // An app key the stub does not know yields code 1001.
        assertEquals("1001 invalid app key or access key", Sdk.init("someoneelse"));

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The key here is also unknown to the stub, yet the result is 600, so the missing network
        // is reported ahead of the bad key.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("600 no network connection", Sdk.init(Sdk.APP_KEY + "x"));
    }

    @Test
    public void regionSuffixPicksTheRegionsServerAndIsStripped() throws Exception {
        Stub.server();
        StubServer eu = StubServer.start(0);
        try {
            eu.app.addApp(Sdk.APP_KEY, Sdk.ACCESS_KEY, "eu-portal");
            // The EU base URL points at a second stub server that knows the app under eu-portal,
            // so a successful init shows the request went to that server.
            ApiConfig.setBaseUrl(ApiConfig.Region.EU, eu.baseUrl());

            assertEquals("success", Sdk.init(Sdk.APP_KEY + "_eu"));

            // The _eu suffix only selects the region; the stored app key is Sdk.APP_KEY without
            // it.
            assertEquals(Sdk.APP_KEY, ChatSession.getAppKey());
            assertEquals("eu-portal", ChatSession.getScreenName());
        } finally {
            // Stops the second server even when an assertion fails.
            eu.stop();
        }
    }

    @Test
    public void logoutClearsTheSessionAndKeepsKeysAndPush() {
        StubServer server = Sdk.start();
        String visitor = ChatSession.getVisitorId();
        ContentValues row = new ContentValues();
        row.put("CHATID", "c1");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Contracts.ConversationsContract.CONTENT_URI, row);
        // These keys are written just before logout to see which ones survive: the push token and
        // the app key stay, while the name and the launcher position are removed.
        prefs().edit().putString("fcmid", "token1").putString("livechatname", "Ann").putInt("launcher_x", 40).commit();

        SalesIQ.logout(RuntimeEnvironment.getApplication());
        // The logout reaches the server later, so local state is checked only after the stub marks
        // the visitor as logged out.
        Sdk.await(() -> server.app.visitor(visitor).loggedOut);

        // The conversation row inserted above must be gone.
        assertTrue(ChatSession.getAllChats().isEmpty());
        assertEquals(Sdk.APP_KEY, prefs().getString("salesiq_appkey", null));
        assertEquals("token1", prefs().getString("fcmid", null));
        assertNull(prefs().getString("livechatname", null));
        assertFalse(prefs().contains("launcher_x"));
        // A new anonymous session starts after the logout.
        Sdk.await(() -> ChatSession.getVisitorId() != null && !visitor.equals(ChatSession.getVisitorId()));
    }

    @Test
    public void resetSessionKeepsTheVisitorAndTheLauncher() {
        StubServer server = Sdk.start();
        String visitor = ChatSession.getVisitorId();
        prefs().edit().putInt("launcher_x", 40).putBoolean("showLaucher", true).commit();

        SalesIQ.resetSession(RuntimeEnvironment.getApplication());
        // The wait covers both the server-side logout and the session coming back with a screen
        // name, since the same visitor continues after the reset.
        Sdk.await(() -> server.app.visitor(visitor).loggedOut && ChatSession.getScreenName() != null);

        assertEquals(visitor, ChatSession.getVisitorId());
        assertEquals(40, prefs().getInt("launcher_x", 0));
        assertTrue(prefs().getBoolean("showLaucher", false));
    }

    /**
     * One listener class serves both register and unregister; result holds "success" or the
     * failure code as text, so one assertion form covers both.
     */
    private static final class Told implements RegisterListener, UnRegisterListener {
        /**
         * Stays null until a callback runs, which the asynchronous tests poll for.
         */
        String result;

        public void onSuccess() {
            result = "success";
        }

        public void onFailure(int code, String message) {
            result = String.valueOf(code);
        }
    }

    @Test
    public void registerAndUnregisterTheVisitor() {
        StubServer server = Sdk.start();
        Told told = new Told();

        // The user id is attached to the current visitor's record on the stub.
        SalesIQ.registerUser("user.1@x", told);
        Sdk.await(() -> told.result != null);
        assertEquals("success", told.result);
        assertEquals("user.1@x", server.app.visitor(ChatSession.getVisitorId()).userId);

        Told unregistered = new Told();
        SalesIQ.unregisterUser(RuntimeEnvironment.getApplication(), unregistered);
        Sdk.await(() -> unregistered.result != null);
        assertEquals("success", unregistered.result);
        // The local session is reset and a new one starts for the same, now anonymous, visitor.
        Sdk.await(() -> ChatSession.isSessionActive() && AppPreferences.getPreferences().contains("sid"));
        assertNull(server.app.visitor(ChatSession.getVisitorId()).userId);
    }

    @Test
    public void registerUserChecksNetworkKeysAndId() {
        Told told = new Told();
        // Before Sdk.start there are no keys, so registration fails with 500; like every result in
        // this test, it is delivered before the call returns.
        SalesIQ.registerUser("user1", told);
        assertEquals("500", told.result);

        Sdk.start();
        // An id containing a space is refused with 615.
        SalesIQ.registerUser("a b", told);
        assertEquals("615", told.result);

        // The access key is checked too, not only the app key.
        prefs().edit().remove("salesiq_accesskey").commit();
        SalesIQ.registerUser("user1", told);
        assertEquals("500", told.result);
        // unregisterUser applies the same key check and also fails with 500.
        SalesIQ.unregisterUser(RuntimeEnvironment.getApplication(), told);
        assertEquals("500", told.result);

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The access key is still removed at this point, so the 600 shows that the missing network
        // is reported ahead of the missing key.
        shadowOf(manager).setActiveNetworkInfo(null);
        SalesIQ.registerUser("user1", told);
        assertEquals("600", told.result);
    }
}

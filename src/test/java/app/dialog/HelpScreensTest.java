/*
 * Drives the help screens under Robolectric against the stub server. It covers the launcher on a
 * plain activity, SalesIQActivity's category and article lists, search, recent articles, the
 * empty-list chat prompt, and ArticlesActivity with its like button. startWithArticles seeds three
 * articles in two categories, Accounts with two and Billing with one, when the shared server lacks
 * them, then starts the SDK. Views are found by walking the decor view for shown views with a
 * given id. tapRow climbs from a matching text view to the RecyclerView's row before clicking.
 * Checks poll with Sdk.await because the lists fill from fetches that finish later.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.listeners.DepartmentListener;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.chat3.ChatSession;
import app.livechat.Department;
import app.livechat.IdRes;
import app.livechat.SalesIQ;
import stub.StubServer;
import support.Sdk;
import support.Stub;

/** The launcher, the help screens (SalesIQActivity with its categories and article lists) and the article screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /**
     * The a1 check keeps repeated calls on the same server from adding the three articles a second
     * time.
     */
    private static StubServer startWithArticles() {
        StubServer server = Stub.server();
        if (server.articles.article("a1") == null) {
            server.articles.add("a1", "c1", "Accounts", "Reset a password", "Open settings, then Security.");
            server.articles.add("a2", "c1", "Accounts", "Close an account", "Write to us.");
            server.articles.add("a3", "c2", "Billing", "Pay by card", "Cards are taken at checkout.");
        }
        return Sdk.start();
    }

    private static Activity host() {
        // setup() takes the activity through create, start and resume, so its window and decor
        // view exist for the launcher search.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The launcher on the host's screen, or null. */
    private static View launcher(Activity host) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains "Chat", ignoring case; the first
        // match is taken as the launcher.
        host.getWindow().getDecorView().findViewsWithText(found, "Chat", View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The shown views with this id on the screen. */
    private static List<View> shown(Activity screen, int id) {
        List<View> views = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), id, views);
        return views;
    }

    private static void collect(View view, int id, List<View> views) {
        // isShown also requires every ancestor to be visible, so rows of a hidden list are
        // skipped.
        if (view.getId() == id && view.isShown()) views.add(view);
        if (view instanceof ViewGroup) {
            // Depth-first with parents before children, so matches come out in layout order; texts
            // relies on this for list order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, views);
        }
    }

    /** The texts of the shown text views with this id, e.g. the titles of a list's rows. */
    private static List<String> texts(Activity screen, int id) {
        List<String> texts = new ArrayList<>();
        // Each match is cast to TextView; an id on a non-text view would throw ClassCastException.
        for (View view : shown(screen, id)) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    /** Taps the row of a list that shows the text. */
    private static void tapRow(Activity screen, int id, String text) {
        for (View view : shown(screen, id)) {
            if (((TextView) view).getText().toString().equals(text)) {
                View row = view;
                while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
                row.performClick();
                return;
            }
        }
        // No shown row with that text fails the test.
        throw new AssertionError("no row " + text);
    }

    private static String html(ArticlesActivity screen) {
        WebView content = screen.findViewById(IdRes.article_content);
        // Returns "" before any loadDataWithBaseURL call, so the awaits can poll with contains.
        return shadowOf(content).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(content).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void launcherOpensTheHelpScreen() {
        Sdk.start();
        Activity host = host();
        // The launcher appears only after the SDK's startup work, so the test waits before
        // clicking.
        Sdk.await(() -> launcher(host) != null);
        launcher(host).performClick();
        // Robolectric records the started activity instead of launching it, and the test reads the
        // record back.
        assertEquals(SalesIQActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void categoriesLeadToArticlesAndTheArticleScreen() {
        startWithArticles();
        SalesIQActivity screen = open(SalesIQActivity.class, new Intent());
        // Titles in layout order, Accounts then Billing; the counts use the singular for one, "2
        // articles" and "1 article".
        Sdk.await(() -> texts(screen, IdRes.conversation_item_title).equals(List.of("Accounts", "Billing")));
        assertEquals(List.of("2 articles", "1 article"), texts(screen, IdRes.conversation_item_count));

        tapRow(screen, IdRes.conversation_item_title, "Accounts");
        Sdk.await(() -> texts(screen, IdRes.article_item_title).equals(List.of("Reset a password", "Close an account")));
        // The action bar title switches to the tapped category.
        assertEquals("Accounts", screen.getSupportActionBar().getTitle());

        tapRow(screen, IdRes.article_item_title, "Reset a password");
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ArticlesActivity.class.getName(), started.getComponent().getClassName());
        // Builds the recorded intent as a real ArticlesActivity, so its extras reach the screen.
        ArticlesActivity article = open(ArticlesActivity.class, started);
        assertEquals("Reset a password", ((TextView) article.findViewById(IdRes.articleTitle)).getText().toString());
        // The fresh copy brings the content, styled by the settings' style sheet.
        Sdk.await(() -> html(article).contains("Open settings, then Security.") && html(article).contains("font-family"));

        // Back from the article list returns the same screen to its category list.
        screen.onBackPressed();
        Sdk.await(() -> texts(screen, IdRes.conversation_item_title).equals(List.of("Accounts", "Billing")));
    }

    @Test
    public void searchShowsTheMatchingArticles() {
        startWithArticles();
        SalesIQActivity screen = open(SalesIQActivity.class, new Intent());
        Sdk.await(() -> texts(screen, IdRes.conversation_item_title).size() == 2);
        // RoboMenu gives onCreateOptionsMenu a menu to fill; item 0 is taken as the search item.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        ((SearchView) menu.getItem(0).getActionView()).setQuery("card", true);
        Sdk.await(() -> texts(screen, IdRes.article_item_title).equals(List.of("Pay by card")));
        // The search results replace the category list on screen.
        assertTrue(texts(screen, IdRes.conversation_item_title).isEmpty());
        // The search keeps the stored articles.
        assertEquals(3, ChatSession.getArticles(null).size());
    }

    @Test
    public void aVoteChangesTheCountOnce() {
        startWithArticles();
        AtomicInteger votes = new AtomicInteger();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("articles_vote".equals(intent.getStringExtra("message"))) votes.incrementAndGet();
            }
        }, new IntentFilter("receivearticles"));

        // Not stored yet: the screen shows the article once its fetch brings it.
        ArticlesActivity screen = open(ArticlesActivity.class, new Intent().putExtra("article_id", "a3"));
        Button like = screen.findViewById(IdRes.article_like);
        Sdk.await(() -> html(screen).contains("Cards are taken at checkout."));
        // The starting count comes from the stored article, so the labels are checked against
        // whatever like count the server gave.
        int likes = ChatSession.getArticle("a3").getLikes();
        assertEquals("Like (" + likes + ")", like.getText().toString());

        like.performClick();
        Sdk.await(() -> votes.get() == 1);
        // The first like raises the label by one.
        assertEquals("Like (" + (likes + 1) + ")", like.getText().toString());
        like.performClick();
        Sdk.await(() -> votes.get() == 2);
        // The second tap still broadcasts a vote, but the label stays at likes + 1.
        assertEquals("Like (" + (likes + 1) + ")", like.getText().toString());
    }

    @Test
    public void anEmptyListOffersAChat() {
        StubServer server = Stub.server();
        // Removes every article, so the help screen has nothing to list.
        server.articles.clear();
        if (server.departments.department("sales") == null) server.departments.add("sales", "Sales", true);
        // Marks sales available whether it was just added or already existed.
        server.departments.department("sales").available = true;
        Sdk.start();
        List<String> told = new ArrayList<>();
        // Fetches the departments before opening the screen; the wait accepts either success or
        // failure.
        SalesIQ.ChatApi.fetchDepartments(new DepartmentListener() {
            public void onSuccess(ArrayList<Department> departments) {
                told.add("departments");
            }

            public void onFailure(int code, String message) {
                told.add(code + " " + message);
            }
        });
        Sdk.await(() -> !told.isEmpty());

        SalesIQActivity screen = open(SalesIQActivity.class, new Intent());
        Sdk.await(() -> !shown(screen, IdRes.chat_prompt).isEmpty());
        shown(screen, IdRes.chat_prompt).get(0).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        // The started chat carries the chid temp_chid.
        assertEquals("temp_chid", started.getStringExtra("chid"));
    }

    @Test
    public void withoutCategoryModeTheArticlesAreListedAtOnce() {
        StubServer server = Stub.server();
        // Adds the app entry if it is absent, so its category mode can be switched off.
        if (server.app.app(Sdk.APP_KEY) == null) server.app.addApp(Sdk.APP_KEY, Sdk.ACCESS_KEY, Sdk.SCREEN_NAME);
        server.app.app(Sdk.APP_KEY).articleCategoryMode = false;
        try {
            startWithArticles();
            SalesIQActivity screen = open(SalesIQActivity.class, new Intent());
            // All three titles in one flat list, in the order they were seeded.
            Sdk.await(() -> texts(screen, IdRes.article_item_title).equals(List.of("Reset a password", "Close an account", "Pay by card")));
            assertTrue(texts(screen, IdRes.conversation_item_title).isEmpty());
        } finally {
            // Restores category mode in finally because the server is shared with the other tests.
            server.app.app(Sdk.APP_KEY).articleCategoryMode = true;
        }
    }

    @Test
    public void recentArticlesOnTheRootOnly() {
        startWithArticles();
        SalesIQActivity before = open(SalesIQActivity.class, new Intent());
        Sdk.await(() -> texts(before, IdRes.conversation_item_title).size() == 2);
        // No article viewed yet, so the recent-articles list is not shown.
        assertTrue(shown(before, IdRes.recent_articles_list).isEmpty());

        // Opening a3 on its own screen is what puts it under "Recently viewed" on the next
        // SalesIQActivity.
        open(ArticlesActivity.class, new Intent().putExtra("article_id", "a3"));
        SalesIQActivity screen = open(SalesIQActivity.class, new Intent());
        Sdk.await(() -> texts(screen, IdRes.optionValue).equals(List.of("Pay by card")));
        assertEquals(List.of("Recently viewed"), texts(screen, IdRes.optionTitle));

        tapRow(screen, IdRes.conversation_item_title, "Billing");
        Sdk.await(() -> texts(screen, IdRes.article_item_title).equals(List.of("Pay by card")));
        // Recent articles show on the root list only; inside Billing the section is gone.
        assertTrue(texts(screen, IdRes.optionValue).isEmpty());
    }

    @Test
    public void launcherHiddenWhenDisabledOrNotVisible() {
        Sdk.start();
        Activity host = host();
        Sdk.await(() -> launcher(host) != null);
        // setWaitTime redraws the launcher with the launcher visibility that setChatMode stored.
        SalesIQ.ChatApi.setChatMode(false);
        // Passing back getWaitTime() leaves the wait time unchanged.
        SalesIQ.ChatApi.setWaitTime(SalesIQ.ChatApi.getWaitTime());
        Sdk.await(() -> launcher(host) == null);

        SalesIQ.ChatApi.setChatMode(true);
        SalesIQ.ChatApi.setChatVisibility(false);
        // Each check builds a new host, so the launcher is judged as drawn on a fresh screen.
        assertNull(launcher(host()));
        SalesIQ.ChatApi.setChatVisibility(true);
        assertNotNull(launcher(host()));

        // commit writes synchronously, so the next host already sees the disabled channel.
        app.prefs.AppPreferences.getPreferences().edit().putString("android_channel", "{\"enabled\": false}").commit();
        assertNull(launcher(host()));
    }
}

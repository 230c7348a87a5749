/*
 * Calls the SDK's department, operator-image and help-article APIs against the stub server and
 * reads back what each listener was told. Told implements every listener type and keeps a string
 * summary, which await polls for. The summary is the item names in list form, "image", "opened" or
 * the failure code. startWithArticles seeds three articles in two categories once per server and
 * starts the SDK. The tests cover the department cache and filter, the article sync and store
 * answers, failures before start, against a closed server and with the channel disabled, category
 * lookups, opening an article, search broadcasts and vote counting.
 */
package app.livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.listeners.DepartmentListener;
import com.zoho.livechat.android.listeners.FAQCategoryListener;
import com.zoho.livechat.android.listeners.FAQListener;
import com.zoho.livechat.android.listeners.OpenArticleListener;
import com.zoho.livechat.android.listeners.OperatorImageListener;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import api.ApiConfig;
import app.chat3.ArticleFetcher;
import app.chat3.ArticleListFetcher;
import app.chat3.ArticleVoteTask;
import app.chat3.ChatSession;
import app.chat3.DepartmentUtils;
import app.prefs.AppPreferences;
import app.state.Article;
import app.state.Category;
import app.state.ChatAgent;
import stub.StubServer;
import support.Sdk;

/** Departments, operator image, help articles and categories through SalesIQ's API. */
@RunWith(RobolectricTestRunner.class)
public class SalesIQHelpTest {

    /** What a listener was told: the items' names, or the failure code. */
    private static final class Told<T> implements FAQListener, FAQCategoryListener, DepartmentListener, OperatorImageListener, OpenArticleListener {
        /**
         * volatile so a write made on a callback thread is seen by the test thread polling in
         * await.
         */
        volatile String result;
        volatile Object value;

        private void done(Object value, String result) {
            this.value = value;
            this.result = result;
        }

        /**
         * Uses a raw ArrayList because one Told serves several listener interfaces; each item is
         * summarised by its runtime type.
         */
        public void onSuccess(ArrayList list) {
            List<String> names = new ArrayList<>();
            for (Object item : list) {
                // Articles give their title and categories give name:count, e.g. Billing:1.
                // Anything else is cast to Department and gives name:available, e.g. Sales:true.
                names.add(item instanceof Article ? ((Article) item).getTitle()
                        : item instanceof Category ? ((Category) item).getCategoryName() + ":" + ((Category) item).getCount()
                        : ((Department) item).getName() + ":" + ((Department) item).isAvailable());
            }
            // List.toString adds the brackets and ", " separators, giving e.g. "[Sales:true,
            // Support:false]".
            done(list, names.toString());
        }

        public void onSuccess(Drawable drawable) {
            done(drawable, "image");
        }

        public void onSuccess() {
            done(null, "opened");
        }

        public void onFailure(int code, String message) {
            // Only the code is kept; the message text is dropped.
            done(null, String.valueOf(code));
        }
    }

    private static String await(Told<?> told) {
        // Waits until any callback has written result.
        Sdk.await(() -> told.result != null);
        return told.result;
    }

    private static StubServer startWithArticles() {
        StubServer server = support.Stub.server();
        if (server.articles.article("a1") == null) {
            server.articles.add("a1", "c1", "Accounts", "Reset a password", "Open settings, then Security.");
            server.articles.add("a2", "c1", "Accounts", "Close an account", "Write to us.");
            server.articles.add("a3", "c2", "Billing", "Pay by card", "Cards are taken at checkout.");
        }
        return Sdk.start();
    }

    @Test
    public void departmentsComeFreshWhenDueAndFromTheCacheOtherwise() {
        StubServer server = support.Stub.server();
        if (server.departments.department("sales") == null) server.departments.add("sales", "Sales", false);
        if (server.departments.department("support") == null) server.departments.add("support", "Support", false);
        server.departments.department("sales").available = false;
        server.departments.department("support").available = false;
        Sdk.start();
        // Sales changes only after start, so Sales:true in the first answer shows that call went
        // to the server.
        server.departments.department("sales").available = true;

        Told<?> fresh = new Told<>();
        SalesIQ.ChatApi.fetchDepartments(fresh);
        assertEquals("[Sales:true, Support:false]", await(fresh));

        // Within the refresh interval the cached list answers, even though the server changed since.
        server.departments.department("support").available = true;
        Told<?> cached = new Told<>();
        SalesIQ.ChatApi.fetchDepartments(cached);
        // Still Support:false although the server now says true, so this answer came from the
        // cache.
        assertEquals("[Sales:true, Support:false]", await(cached));
        // isOnline is true here, with Sales available.
        assertTrue(ChatSession.isOnline());

        // The host's department filter (names) reaches the department lists the chat uses.
        SalesIQ.ChatApi.addDepartmentId("Support");
        List<String> ids = new ArrayList<>();
        for (ChatAgent agent : DepartmentUtils.getFilteredDepartments(false, null)) ids.add(agent.getId());
        assertEquals(List.of("support"), ids);
    }

    @Test
    public void operatorImageOfADepartment() {
        Told<?> notStarted = new Told<>();
        SalesIQ.ChatApi.requestChatWithDepartment("sales", true, notStarted);
        // Before Sdk.start the call fails at once with 500, so result is read without waiting.
        assertEquals("500", notStarted.result);

        StubServer server = Sdk.start();
        if (server.departments.department("sales") == null) server.departments.add("sales", "Sales", false);
        Told<?> told = new Told<>();
        SalesIQ.ChatApi.requestChatWithDepartment("sales", true, told);
        assertEquals("image", await(told));
        // The "image" answer carries a Drawable as its value.
        assertNotNull(told.value);
    }

    @Test
    public void articlesAreSyncedThenServedFromTheStore() {
        startWithArticles();

        Told<?> all = new Told<>();
        SalesIQ.FaqApi.fetchFaqs(all);
        assertEquals("[Reset a password, Close an account, Pay by card]", await(all));
        // The fetcher tells the listener first and then records the sync.
        Sdk.await(() -> !ChatSession.isArticleSyncNeeded());

        // The sync is recent: the store answers, and an unknown category is refused from it.
        long requests = support.Stub.count("GET /visitor/v2/portal1/articles");
        Told<?> billing = new Told<>();
        SalesIQ.FaqApi.fetchFaqsForCategory("c2", billing);
        assertEquals("[Pay by card]", await(billing));
        Told<?> unknown = new Told<>();
        SalesIQ.FaqApi.fetchFaqsForCategory("nope", unknown);
        // An unknown category gives 608, answered from the store.
        assertEquals("608", await(unknown));
        assertEquals(requests, support.Stub.count("GET /visitor/v2/portal1/articles"));
    }

    @Test
    public void unknownCategoryIsRefusedByTheServer() {
        startWithArticles();
        Told<?> told = new Told<>();
        SalesIQ.FaqApi.fetchFaqsForCategory("nope", told);
        // Here the call goes to the server, which refuses the unknown category with the same 608.
        assertEquals("608", await(told));
    }

    @Test
    public void articleListFailsWhenTheServerCannotBeReached() throws Exception {
        StubServer server = startWithArticles();
        // Port 0 picks a free port. The server stops right after its URL is set, so requests to
        // that URL cannot connect.
        StubServer away = StubServer.start(0);
        ApiConfig.setBaseUrl(away.baseUrl());
        away.stop();
        try {
            Told<?> told = new Told<>();
            new ArticleListFetcher(null, 99, told).start();
            // With the base URL unreachable, the fetcher reports 600.
            assertEquals("600", await(told));
        } finally {
            // Restores the base URL in finally so later tests reach the running server.
            ApiConfig.setBaseUrl(server.baseUrl());
        }
    }

    @Test
    public void categoriesAllOrByIds() {
        startWithArticles();
        Told<?> all = new Told<>();
        SalesIQ.FaqApi.fetchCategories(all);
        // Counts per category: Accounts 2, Billing 1.
        assertEquals("[Accounts:2, Billing:1]", await(all));

        Told<?> some = new Told<>();
        SalesIQ.FaqApi.fetchCategoriesByIds(new String[]{"c2"}, some);
        assertEquals("[Billing:1]", await(some));
    }

    @Test
    public void openArticleSyncsAndOpensTheArticleScreen() {
        startWithArticles();
        Told<?> told = new Told<>();
        SalesIQ.FaqApi.openArticle("a1", told);
        // openArticle calls onSuccess before returning, so result is read at once.
        assertEquals("opened", told.result);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ArticlesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("a1", started.getStringExtra("article_id"));
        // Waits until all three articles are stored by the sync.
        Sdk.await(() -> ChatSession.getArticles(null).size() == 3);

        // The article screen's fetch stores the whole article.
        new ArticleFetcher("a1").start();
        // get(0) is a1, the first article in c1; its content arrives with the per-article fetch.
        Sdk.await(() -> "Open settings, then Security.".equals(ChatSession.getArticles("c1").get(0).getContent()));
    }

    @Test
    public void searchResultsAreBroadcast() {
        startWithArticles();
        List<String> found = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("search_articles".equals(intent.getStringExtra("message"))) {
                    for (Object article : (ArrayList<?>) intent.getSerializableExtra("searchList")) {
                        found.add(((Article) article).getTitle());
                    }
                }
            }
        }, new IntentFilter("receivearticles"));

        // "card" is the search text; the results arrive as the serializable searchList extra of a
        // broadcast.
        new ArticleListFetcher(null, 99, "card").start();
        Sdk.await(() -> !found.isEmpty());
        assertEquals(List.of("Pay by card"), found);
    }

    @Test
    public void aVisitorsLikeCountsOnce() {
        StubServer server = startWithArticles();
        Told<?> all = new Told<>();
        SalesIQ.FaqApi.fetchFaqs(all);
        await(all);
        List<Boolean> votes = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("articles_vote".equals(intent.getStringExtra("message"))) votes.add(intent.getBooleanExtra("status", false));
            }
        }, new IntentFilter("receivearticles"));

        new ArticleVoteTask("a2", "like", 0).start();
        Sdk.await(() -> votes.size() == 1);
        // After the first like the stored a2 has rated type 3 and one like.
        assertEquals(3, ChatSession.getArticles("c1").get(1).getRatedType());
        assertEquals(1, ChatSession.getArticles("c1").get(1).getLikes());

        // Repeating the like broadcasts a false status, and neither the server's like count nor
        // the stored one moves past 1.
        new ArticleVoteTask("a2", "like", 1).start();
        Sdk.await(() -> votes.size() == 2);
        assertEquals(List.of(true, false), votes);
        assertEquals(1, server.articles.article("a2").liked);
        assertEquals(1, ChatSession.getArticles("c1").get(1).getLikes());
    }

    @Test
    public void helpApiChecksKeysAndNetwork() {
        Told<?> told = new Told<>();
        SalesIQ.FaqApi.fetchFaqs(told);
        // Before start the call fails at once with 500.
        assertEquals("500", told.result);

        Sdk.start();
        AppPreferences.getPreferences().edit().putString("android_channel", "{\"enabled\": false}").commit();
        // Reuses the same Told; with the channel disabled, result is overwritten at once with 605.
        SalesIQ.FaqApi.fetchCategories(told);
        assertEquals("605", told.result);
    }
}

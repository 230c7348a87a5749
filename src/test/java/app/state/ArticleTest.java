/*
 * Checks that an Article built from a parsed server JSON map keeps every field after it is saved
 * through ChatProvider.saveArticle and read back with ChatSession.getArticles. The category object
 * supplies the key that the read uses. The second test shows that a list entry carrying only id
 * and title leaves the author null and puts no ARTICLE_INFO key into the values written to the
 * store.
 */
package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zoho.livechat.android.provider.ChatProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

import app.chat3.ChatSession;
import json.JsonUtils;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    private static final String SERVER_ARTICLE = "{\"id\":\"a1\",\"title\":\"Reset a password\",\"content\":\"<p>Steps</p>\","
            + "\"category\":{\"id\":\"c1\",\"name\":\"Accounts\"},\"stats\":{\"viewed\":12,\"liked\":3,\"disliked\":1},"
            + "\"department_id\":\"d1\",\"created_time\":\"1700000000000\",\"modified_time\":1700000500000,"
            + "\"creator\":{\"display_name\":\"Ann\"},\"modifier\":{\"display_name\":\" Bob \",\"image_url\":\"http://x/b.png\"}}";

    @Test
    public void serverArticleSurvivesTheArticlesTable() {
        Article fromServer = new Article((Hashtable) JsonUtils.parse(SERVER_ARTICLE));

        ChatProvider.INSTANCE.saveArticle(RuntimeEnvironment.getApplication().getContentResolver(), fromServer);
        // Articles are read back by the category id "c1" from the nested category object, not by
        // the article id; get(0) expects this article to be the only one in that category.
        Article stored = ChatSession.getArticles("c1").get(0);

        assertEquals("a1", stored.getArticleId());
        assertEquals("Reset a password", stored.getTitle());
        assertEquals("<p>Steps</p>", stored.getContent());
        assertEquals("c1", stored.getCategoryId());
        assertEquals("Accounts", stored.getCategoryName());
        assertEquals(12, stored.getVisitorsViewed());
        assertEquals(3, stored.getLikes());
        assertEquals(1, stored.getDislikes());
        assertEquals("d1", stored.getDeptId());
        assertEquals(1700000000000L, stored.getCreatedTime());
        assertEquals(1700000500000L, stored.getModifiedTime());
        // The JSON has no rating field, so the stored rated type is expected to be 0.
        assertEquals(0, stored.getRatedType());
        // The modifier, not the creator, is kept as the author, with its name trimmed.
        assertEquals("Bob", stored.getAuthor().getDisplayName());
        assertEquals("http://x/b.png", stored.getAuthor().getImageUrl());
    }

    @Test
    public void listEntryWithoutContentOrAuthorLeavesThemUnset() {
        Article article = new Article((Hashtable) JsonUtils.parse("{\"id\":\"a2\",\"title\":\"Only a title\"}"));

        assertNull(article.getAuthor());
        // With no content or author in the JSON, toContentValues leaves out the ARTICLE_INFO
        // column entirely rather than writing an empty value.
        assertEquals(false, article.toContentValues().containsKey("ARTICLE_INFO"));
    }
}

package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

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

        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE articles (ARTICLE_ID TEXT, CATEGORY_ID TEXT, CATEGORY_NAME TEXT, VISITORS_VIEWED INTEGER,"
                + " LIKES INTEGER, DISLIKES INTEGER, DEPT_ID TEXT, CTIME INTEGER, MTIME INTEGER, ARTICLE_MESSAGE TEXT,"
                + " RATED_TYPE INTEGER DEFAULT 0, ARTICLE_INFO TEXT, LATEST_AUTHOR TEXT)");
        db.insert("articles", null, fromServer.toContentValues());
        Cursor cursor = db.rawQuery("SELECT * FROM articles", null);
        cursor.moveToFirst();
        Article stored = new Article(cursor);
        cursor.close();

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
        assertEquals(0, stored.getRatedType());
        // The modifier, not the creator, is kept as the author, with its name trimmed.
        assertEquals("Bob", stored.getAuthor().getDisplayName());
        assertEquals("http://x/b.png", stored.getAuthor().getImageUrl());
    }

    @Test
    public void listEntryWithoutContentOrAuthorLeavesThemUnset() {
        Article article = new Article((Hashtable) JsonUtils.parse("{\"id\":\"a2\",\"title\":\"Only a title\"}"));

        assertNull(article.getAuthor());
        assertEquals(false, article.toContentValues().containsKey("ARTICLE_INFO"));
    }
}

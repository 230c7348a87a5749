/*
 * Holds one knowledge-base article, built either from a database cursor row or from a parsed JSON
 * map, and turned back into ContentValues under the column names the cursor constructor reads. The
 * map constructor flattens the nested "category" and "stats" maps into plain fields. It also
 * stores the latest editor's map as JSON text in latestAuthor, which getAuthor parses again on
 * each call into an Author. Any field the map lacks stays null or zero.
 */
package app.state;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Hashtable;

import app.chat3.ChatSession;
import json.JsonUtils;

public class Article {

    public static class Author {
        private String displayName;
        private String email;
        private String name;
        private String id;
        private String imageUrl;


        /**
         * Reads only the keys that are present, so any key that is absent leaves its field null.
         * Display name and name are trimmed, while email, id and image URL are kept as given.
         */
        Author(Hashtable authorMap) {
            if (authorMap.containsKey("display_name")) {
                displayName = ChatSession.asString(authorMap.get("display_name")).trim();
            }
            if (authorMap.containsKey("email")) {
                email = ChatSession.asString(authorMap.get("email"));
            }

            if (authorMap.containsKey("name")) name = ChatSession.asString(authorMap.get("name")).trim();
            if (authorMap.containsKey("id")) id = ChatSession.asString(authorMap.get("id"));
            if (authorMap.containsKey("image_url")) {
                imageUrl = ChatSession.asString(authorMap.get("image_url"));
            }
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    private String articleId;
    private long created, modified;
    private String categoryId, categoryName, deptId, title, content, latestAuthor;
    private int likes, dislikes, visitorsViewed;
    /**
     * Only the cursor constructor sets ratedType, so a map-built article keeps 0, and
     * toContentValues does not write it.
     */
    private int ratedType = 0;

    @SuppressWarnings("unchecked")
    public Article(Cursor cursor) {
        // Expects the cursor to be positioned on a row and each column to be looked up by name, so
        // the query must select every column listed here.
        articleId = cursor.getString(cursor.getColumnIndex("ARTICLE_ID"));
        categoryId = cursor.getString(cursor.getColumnIndex("CATEGORY_ID"));
        categoryName = cursor.getString(cursor.getColumnIndex("CATEGORY_NAME"));
        visitorsViewed = cursor.getInt(cursor.getColumnIndex("VISITORS_VIEWED"));
        likes = cursor.getInt(cursor.getColumnIndex("LIKES"));
        dislikes = cursor.getInt(cursor.getColumnIndex("DISLIKES"));
        deptId = cursor.getString(cursor.getColumnIndex("DEPT_ID"));
        created = cursor.getLong(cursor.getColumnIndex("CTIME"));
        modified = cursor.getLong(cursor.getColumnIndex("MTIME"));
        title = cursor.getString(cursor.getColumnIndex("ARTICLE_MESSAGE"));
        ratedType = cursor.getInt(cursor.getColumnIndex("RATED_TYPE"));
        content = cursor.getString(cursor.getColumnIndex("ARTICLE_INFO"));
        latestAuthor = cursor.getString(cursor.getColumnIndex("LATEST_AUTHOR"));

    }

    @SuppressWarnings("unchecked")
    public Article(Hashtable articleMap) {
        if (articleMap.containsKey("id")) articleId = ChatSession.asString(articleMap.get("id"));
        if (articleMap.containsKey("category")) {
            // The "category" and "stats" values are cast to Hashtable, so when these keys are
            // present their values must be nested maps.
            Hashtable category = (Hashtable) articleMap.get("category");
            if (category.containsKey("id")) categoryId = ChatSession.asString(category.get("id"));
            if (category.containsKey("name")) categoryName = ChatSession.asString(category.get("name"));
        }

        if (articleMap.containsKey("stats")) {
            Hashtable stats = (Hashtable) articleMap.get("stats");
            if (stats.containsKey("viewed")) visitorsViewed = ChatSession.asInt(stats.get("viewed"));
            if (stats.containsKey("liked")) likes = ChatSession.asInt(stats.get("liked"));
            if (stats.containsKey("disliked")) dislikes = ChatSession.asInt(stats.get("disliked"));
        }

        if (articleMap.containsKey("department_id")) deptId = ChatSession.asString(articleMap.get("department_id"));
        if (articleMap.containsKey("created_time")) created = ChatSession.asLong(articleMap.get("created_time"));
        if (articleMap.containsKey("modified_time")) modified = ChatSession.asLong(articleMap.get("modified_time"));
        if (articleMap.containsKey("title")) title = ChatSession.asString(articleMap.get("title"));
        if (articleMap.containsKey("content")) content = ChatSession.asString(articleMap.get("content"));
        // "modifier" takes precedence over "creator". A map with both stores the modifier's map as
        // JSON, and a map with neither leaves latestAuthor null, so getAuthor returns null.
        String authorKey = null;
        if (articleMap.containsKey("modifier")) authorKey = "modifier";
        else if (articleMap.containsKey("creator")) authorKey = "creator";
        if (authorKey != null) latestAuthor = JsonUtils.toJson(articleMap.get(authorKey));
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getContent() {
        return content;
    }

    public long getCreatedTime() {
        return created;
    }

    public String getDeptId() {
        return deptId;
    }

    public int getDislikes() {
        return dislikes;
    }

    public String getArticleId() {
        return articleId;
    }

    /**
     * Parses latestAuthor on every call and returns a new Author each time. It returns null when
     * the text is null or empty, or when parsing yields null. The parsed value is cast to
     * Hashtable, so the stored JSON must be an object.
     */
    public Author getAuthor(){
        Hashtable authorMap = null;
        if(latestAuthor != null && !latestAuthor.isEmpty()){
            authorMap = (Hashtable)JsonUtils.parse(latestAuthor);
        }
        return ((authorMap != null) ? new Author(authorMap) : null);
    }

    public int getLikes() {
        return likes;
    }

    public long getModifiedTime() {
        return modified;
    }

    public int getRatedType() {
        return ratedType;
    }

    public String getTitle() {
        return title;
    }

    public int getVisitorsViewed() {
        return visitorsViewed;
    }

    /**
     * ARTICLE_INFO is put only when content is non-null, so null content omits that column instead
     * of writing NULL. The other string fields are put even when they are null, and RATED_TYPE is
     * never put.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("ARTICLE_ID", articleId);
        if (content != null) contentValues.put("ARTICLE_INFO", content);
        contentValues.put("CATEGORY_ID", categoryId);
        contentValues.put("CATEGORY_NAME", categoryName);
        contentValues.put("LIKES", likes);
        contentValues.put("DISLIKES", dislikes);
        contentValues.put("VISITORS_VIEWED", visitorsViewed);
        contentValues.put("DEPT_ID", deptId);
        contentValues.put("CTIME", created);
        contentValues.put("MTIME", modified);
        contentValues.put("ARTICLE_MESSAGE", title);
        contentValues.put("LATEST_AUTHOR", latestAuthor);
        return contentValues;
    }
}

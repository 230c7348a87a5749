/*
 * Holds a category's id, name and article count, read either from a cursor row (CATEGORY_ID,
 * COUNT, CATEGORY_NAME) or from a map. Both sources fill the same fields.
 */
package app.state;

import android.database.Cursor;

import java.util.Hashtable;

import app.chat3.ChatSession;

public class Category {

    private final String categoryId;
    private int count = 0;
    private final String categoryName;

    public Category(Cursor cursor){
        categoryId = cursor.getString(cursor.getColumnIndex("CATEGORY_ID"));
        count = cursor.getInt(cursor.getColumnIndex("COUNT"));
        categoryName = cursor.getString(cursor.getColumnIndex("CATEGORY_NAME"));
    }

    /**
     * The map keys are lowercase and unseparated ("categoryid", "categoryname", "count"), unlike
     * the cursor's column names.
     */
    public Category (Hashtable categoryMap) {
        categoryId = ChatSession.asString(categoryMap.get("categoryid"));
        count = ChatSession.asInt(categoryMap.get("count"));
        categoryName = ChatSession.asString(categoryMap.get("categoryname"));
    }


    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getCount() {
        return count;
    }
}

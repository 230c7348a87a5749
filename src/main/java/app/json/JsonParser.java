package app.json;

import android.content.Context;

import app.context.AppContextProvider;

/** JSON text into the SDK's model classes, with the SDK's Gson. */
public final class JsonParser {

    private JsonParser() {
    }

    /** The value of the text as the class; null for a missing or unreadable text. */
    public static <T> T fromJson(Context context, String json, Class<T> type) {
        try {
            return json == null ? null : AppContextProvider.serializer().fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}

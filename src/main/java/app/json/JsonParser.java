package app.json;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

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

    /** The JSON value as the class, read with the given Gson; null when it does not fit. */
    public static <T> T fromJson(Gson gson, JsonElement json, Class<T> type) {
        try {
            return json == null ? null : gson.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}

package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON text to and from plain Java values: objects become Hashtable, arrays ArrayList, numbers Integer, Long or
 * Double, and true/false Boolean. JSON null has no place in a Hashtable, so such keys are left out.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /** The value of a JSON text, or null when the text is null, blank or not JSON. */
    public static Object parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return toJava(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            return null;
        }
    }

    /** The JSON text of a value built from maps, collections, arrays, strings, numbers and booleans. */
    public static String toJson(Object value) {
        Object json = toJsonValue(value);
        // A bare string comes back quoted, as JSON text must be; null gives the text null.
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Hashtable<String, Object> table = new Hashtable<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object item = toJava(object.get(key));
                if (item != null) table.put(key, item);
            }
            return table;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            // Array items keep JSON null as Java null; only object keys drop it.
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJsonValue(Object value) {
        // Null is written as JSON null, so map keys with null values survive here though parse
        // drops them.
        if (value == null) return JSONObject.NULL;
        if (value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys go through String.valueOf: key 1 becomes "1", and two keys with the
                    // same text keep only the later one.
                    object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
                } catch (JSONException ignored) {
                    // a non-finite number has no JSON form and is left out
                }
            }
            return object;
        }
        JSONArray array = new JSONArray();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) array.put(toJsonValue(item));
            return array;
        }
        // Reflection covers primitive arrays too, so an int array of 1 and 2 becomes [1,2].
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) array.put(toJsonValue(Array.get(value, i)));
            return array;
        }
        // Other objects (form messages and the like) stand as the JSON their toString() gives, else as text.
        String text = value.toString();
        try {
            return new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            return text;
        }
    }
}

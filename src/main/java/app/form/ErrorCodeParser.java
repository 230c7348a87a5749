package app.form;

import java.util.Hashtable;

import json.JsonUtils;

/** The error code of a server's error reply ({"error": {"code": ...}}); -1 when the reply names none. */
final class ErrorCodeParser {

    private ErrorCodeParser() {
    }

    static int getErrorCode(String response) {
        Object reply = JsonUtils.parse(response);
        if (reply instanceof Hashtable && ((Hashtable) reply).get("error") instanceof Hashtable) {
            Object code = ((Hashtable) ((Hashtable) reply).get("error")).get("code");
            // A code sent as text, or no code at all, gives -1. A fractional code is truncated by
            // intValue.
            if (code instanceof Number) return ((Number) code).intValue();
        }
        return -1;
    }
}

package app.network;

import api.ApiConfig;

/** The server's address for the SDK's own requests. */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * Read on every call, so a change to ApiConfig's base URL applies to the next request.
     */
    public static String getServerUrl() {
        return ApiConfig.getBaseUrl();
    }
}

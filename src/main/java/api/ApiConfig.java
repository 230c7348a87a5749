package api;

import java.util.EnumMap;
import java.util.Map;

/**
 * Where the SDK's server is. Each data centre (region) has its own address; the host app sets them, or one address
 * for all, with setBaseUrl before SalesIQ.init. A region key suffix ("_eu", ...) picks the region.
 */
public final class ApiConfig {

    public enum Region {EU, CN, IN, AU, JP}

    private static String baseUrl = "";
    private static final Map<Region, String> regionUrls = new EnumMap<>(Region.class);
    private static Region region;

    private ApiConfig() {
    }

    /** The address of the server for keys without a region suffix, and for regions without their own. */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /** The address of the server of one region. */
    public static void setBaseUrl(Region region, String url) {
        regionUrls.put(region, url);
    }

    public static void setRegion(Region selected) {
        region = selected;
    }

    /** The server's address for the region in use, without a trailing slash. */
    public static String getBaseUrl() {
        // A region's own address is used only when a region is set and has one; otherwise the base
        // address is used.
        String url = region != null && regionUrls.containsKey(region) ? regionUrls.get(region) : baseUrl;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Where the picture of a message's sender is: an operator's, or a bot's. */
    public static String getAvatarUrl(String sender, boolean isBot) {
        // For example, sender "s1" and not a bot gives the base address +
        // "/visitor/v2/operators/s1/avatar".
        return getBaseUrl() + (isBot ? "/visitor/v2/bots/" : "/visitor/v2/operators/") + sender + "/avatar";
    }
}

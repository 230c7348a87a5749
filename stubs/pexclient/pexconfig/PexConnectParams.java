package pexconfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the real-time client library's connect parameters (the library is not to be had): who connects,
 * sent with the connect request of pexclient.PexSession.
 */
public class PexConnectParams {
    final String portalKey;
    String packageName;
    String deviceId;
    String anonId;
    String appVersion;

    public PexConnectParams(String portalKey) {
        this.portalKey = portalKey;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAnonId(String anonId) {
        this.anonId = anonId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /** The parameters as the connect request's query, by name (PexSession's use); unset ones are left out. */
    public Map<String, String> toQuery() {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("portalkey", portalKey);
        query.put("package", packageName);
        query.put("deviceid", deviceId);
        query.put("anonid", anonId);
        query.put("appversion", appVersion);
        query.values().removeIf(Objects::isNull);
        return query;
    }
}

package stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The app itself: its settings for a key pair, visitor registration, push registration and logout. */
public final class AppEndpoints {

    /** An app the server knows: its keys and the portal ("screen name") its paths use. */
    public static final class App {
        public final String appKey;
        public final String accessKey;
        public final String screenName;

        App(String appKey, String accessKey, String screenName) {
            this.appKey = appKey;
            this.accessKey = accessKey;
            this.screenName = screenName;
        }
    }

    private final StubServer server;
    private final Map<String, App> apps = new ConcurrentHashMap<>();

    AppEndpoints(StubServer server) {
        this.server = server;
    }

    /** Registers an app under its key pair; its paths use the given screen name. */
    public App addApp(String appKey, String accessKey, String screenName) {
        App app = new App(appKey, accessKey, screenName);
        apps.put(appKey, app);
        return app;
    }

    /** The app with this app key, or null. */
    public App app(String appKey) {
        return appKey == null ? null : apps.get(appKey);
    }
}

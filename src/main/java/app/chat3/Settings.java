package app.chat3;

/** The SDK's settings helpers, and the items a host app offers in the SDK's launcher. */
public final class Settings {

    private Settings() {
    }

    /** One item of the launcher, handed to SalesIQ.setItems. */
    public static class Item {
    }
}

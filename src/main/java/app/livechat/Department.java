package app.livechat;

/** A department of the app as the host app sees it: its id, its name and whether it can take a chat now. */
public class Department {
    private final String id;
    private final String name;
    /**
     * Fixed at construction, so a Department does not follow later changes in availability.
     */
    private final boolean available;

    public Department(String id, String name, boolean available) {
        this.id = id;
        this.name = name;
        this.available = available;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }
}

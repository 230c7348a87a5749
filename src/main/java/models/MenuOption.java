package models;

/** An option of a menu the chat screen shows in a dialog: its title, its icon and its id. */
public class MenuOption {
    private final String title;
    private final int icon;
    private final int id;

    /**
     * Without an id the icon resource doubles as the id, so options sharing an icon share an id.
     */
    public MenuOption(String title, int icon) {
        this(title, icon, icon);
    }

    public MenuOption(String title, int icon, int id) {
        this.title = title;
        this.icon = icon;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }
}

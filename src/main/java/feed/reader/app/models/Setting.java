/*
 * Plain holder of one category's id, title, two flags and unread count; nothing is validated or
 * derived, and every value comes from the caller.
 */
package feed.reader.app.models;

/**
 * A feed category: a row of the {@code category} table. Ids 1 to 4 are the built-in sections
 * (all items, bookmarks, YouTube, uncategorised).
 */
public class Setting {

    /**
     * Stays 0 until setId; no constructor takes it.
     */
    private int id;
    private String title;
    private boolean autoUpdate;
    private boolean expanded;
    /**
     * Starts at 0 and is only changed through setUnreadCount.
     */
    private int unreadCount;

    public Setting() {
    }

    /**
     * Leaves both flags false; the no-argument constructor also leaves the title null.
     */
    public Setting(String title) {
        this.title = title;
    }

    /**
     * id and unreadCount remain 0 here too.
     */
    public Setting(String title, boolean autoUpdate, boolean expanded) {
        this.title = title;
        this.autoUpdate = autoUpdate;
        this.expanded = expanded;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}

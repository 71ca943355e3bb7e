/*
 * A plain holder of one subscribed feed's values, with no logic of its own. The seven-argument
 * constructor fills the stored settings of a new feed. The id, icon address and unread count keep
 * their defaults until their setters are called.
 */
package feed.reader.app.models;

/**
 * A subscribed feed: a row of the {@code feed} table.
 */
public class Article {

    /**
     * Stays 0 until setId is called; neither constructor sets it.
     */
    private int id;
    private int categoryId;
    private String title;
    private String url;
    private String siteUrl;
    private String iconUrl;
    /**
     * Kept separate from iconUrl: the flag and the address are set independently, so one can
     * change without the other.
     */
    private boolean hasIcon;
    private boolean autoUpdate;
    private boolean showThumbnails;
    /**
     * Not a stored setting: neither constructor fills it, so it stays 0 until setUnreadCount is
     * called.
     */
    private int unreadCount;

    public Article() {
    }

    /**
     * The arguments come in a different order from the fields: autoUpdate is passed before
     * hasIcon, so check the order when calling.
     */
    public Article(int categoryId, String title, String url, String siteUrl, boolean autoUpdate, boolean hasIcon, boolean showThumbnails) {
        this.categoryId = categoryId;
        this.title = title;
        this.url = url;
        this.siteUrl = siteUrl;
        this.autoUpdate = autoUpdate;
        this.hasIcon = hasIcon;
        this.showThumbnails = showThumbnails;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The feed's own (XML) address. */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The web site the feed belongs to. */
    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean hasIcon() {
        return hasIcon;
    }

    public void setHasIcon(boolean hasIcon) {
        this.hasIcon = hasIcon;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public boolean isShowThumbnails() {
        return showThumbnails;
    }

    public void setShowThumbnails(boolean showThumbnails) {
        this.showThumbnails = showThumbnails;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}

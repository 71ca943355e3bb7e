/*
 * Mutable bean of twelve fields, each with a getter and a setter, with nothing derived or checked.
 * The five-argument constructor fills the id string, title, both flags and order; the channel and
 * playlist titles, description, counts and image address are set one at a time. Every field is a
 * primitive or a String, so serializing the object needs nothing more.
 */
package feed.reader.app.models;

import java.io.Serializable;

/**
 * A YouTube channel or playlist: a subscribed one is a row of the {@code youtube_type} table; an
 * explore or search result also carries the counts, description and thumbnail it is shown with.
 */
public class Source implements Serializable {

    /**
     * Stays 0 until setId; neither constructor sets it.
     */
    private int id;
    private String uniqueId;
    private String title;
    /**
     * Read through isChannel; no setter or constructor ties it to any other field.
     */
    private boolean channel;
    private boolean notify;
    /**
     * Defaults to -1, which the no-argument constructor keeps and the five-argument constructor
     * replaces.
     */
    private int order = -1;
    private String channelTitle;
    private String playlistTitle;
    private String description;
    /**
     * Both counts are kept as text, so no parsing or number formatting happens in this class.
     */
    private String subscriberCount;
    private String videoCount;
    private String imageUrl;

    public Source() {
    }

    /**
     * Leaves id at 0 and the six display fields null.
     */
    public Source(String uniqueId, String title, boolean channel, boolean notify, int order) {
        this.uniqueId = uniqueId;
        this.title = title;
        this.channel = channel;
        this.notify = notify;
        this.order = order;
    }

    /** The row id in {@code youtube_type}. */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The YouTube channel or playlist id. */
    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isChannel() {
        return channel;
    }

    public void setChannel(boolean channel) {
        this.channel = channel;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public String getPlaylistTitle() {
        return playlistTitle;
    }

    public void setPlaylistTitle(String playlistTitle) {
        this.playlistTitle = playlistTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSubscriberCount() {
        return subscriberCount;
    }

    public void setSubscriberCount(String subscriberCount) {
        this.subscriberCount = subscriberCount;
    }

    public String getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(String videoCount) {
        this.videoCount = videoCount;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}

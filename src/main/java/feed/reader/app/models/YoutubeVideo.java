/*
 * Holds one video's fields, filled by either constructor; after that only id can change, through
 * setId, as every other field has just a getter.
 */
package feed.reader.app.models;

import java.io.Serializable;

/**
 * A YouTube video: a row of the {@code youtube_video} table, or a search or preview result.
 */
public class YoutubeVideo implements Serializable {

    /**
     * 0 from both full constructors, so a row id exists only once setId is called.
     */
    private int id;
    private int typeId;
    private String videoId;
    private String title;
    private String channelTitle;
    private String date;
    /**
     * The date is held twice: date as the text given, dateMillis as a number; neither is derived
     * from the other here.
     */
    private long dateMillis;
    private String duration;
    private String views;
    private String thumb;

    public YoutubeVideo() {
    }

    /**
     * Passes typeId 0 and reorders its arguments: here date and dateMillis come before
     * channelTitle, in the nine-argument form after it, and since date and channelTitle are both
     * Strings a swapped call still compiles.
     */
    public YoutubeVideo(String videoId, String title, String date, long dateMillis, String channelTitle, String duration, String views, String thumb) {
        this(0, videoId, title, channelTitle, date, dateMillis, duration, views, thumb);
    }

    public YoutubeVideo(int typeId, String videoId, String title, String channelTitle, String date, long dateMillis, String duration, String views, String thumb) {
        this.typeId = typeId;
        this.videoId = videoId;
        this.title = title;
        this.channelTitle = channelTitle;
        this.date = date;
        this.dateMillis = dateMillis;
        this.duration = duration;
        this.views = views;
        this.thumb = thumb;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The row id of the channel or playlist in {@code youtube_type}. */
    public int getTypeId() {
        return typeId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public String getDate() {
        return date;
    }

    public long getDateMillis() {
        return dateMillis;
    }

    public String getDuration() {
        return duration;
    }

    public String getViews() {
        return views;
    }

    public String getThumb() {
        return thumb;
    }
}

package feed.reader.app.models;

import java.io.Serializable;

/**
 * A suggested topic: its locale's index, its own index within the locale, its name and the id of
 * its picture.
 */
public class Category implements Serializable {

    private int localePosition;
    private int topicPosition;
    private String name;
    private String imageId;

    /** The index of the topic's locale. */
    public int getLocalePosition() {
        return localePosition;
    }

    public void setLocalePosition(int localePosition) {
        this.localePosition = localePosition;
    }

    /** The topic's index within its locale. */
    public int getTopicPosition() {
        return topicPosition;
    }

    public void setTopicPosition(int topicPosition) {
        this.topicPosition = topicPosition;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }
}

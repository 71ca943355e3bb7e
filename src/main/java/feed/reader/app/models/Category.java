package feed.reader.app.models;

import java.io.Serializable;

/**
 * A suggested topic: its locale's index, its own index within the locale, its name and the id of
 * its picture.
 */
public class Category implements Serializable {

    private int id;
    private int count;
    private String name;
    private String description;

    /** The index of the topic's locale. */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The topic's index within its locale. */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

package feed.reader.app.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The feeds of a search, a suggestion list, an OPML file or a preview. Search callbacks add to it
 * from several threads at once, so every access is synchronized.
 */
public class FeedList implements Serializable {

    private final List<Feed> feeds = new ArrayList<>();
    /** True when the list was read from an OPML file. */
    private boolean modified;

    public synchronized Feed getFeed(int position) {
        return feeds.get(position);
    }

    public synchronized int getSize() {
        return feeds.size();
    }

    public synchronized void addFeed(Feed feed) {
        feeds.add(feed);
    }

    /** True when a feed with this title (an explore result's feed link) is listed. */
    public synchronized boolean containsTitle(String title) {
        for (Feed feed : feeds) {
            if (title != null && title.equals(feed.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /** Search-service results first, then by display title. */
    public synchronized void sortFeeds() {
        Collections.sort(feeds, new Comparator<Feed>() {
            @Override
            public int compare(Feed a, Feed b) {
                if (a.getOrder() != b.getOrder()) {
                    return a.getOrder() - b.getOrder();
                }
                return String.valueOf(a.getSiteUrl()).compareToIgnoreCase(String.valueOf(b.getSiteUrl()));
            }
        });
    }

    public synchronized boolean isModified() {
        return modified;
    }

    public synchronized void setModified(boolean modified) {
        this.modified = modified;
    }
}

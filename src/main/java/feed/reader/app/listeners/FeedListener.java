package feed.reader.app.listeners;

import feed.reader.app.models.Feed;

/**
 * Actions on an item row of a feed preview.
 */
public interface FeedListener {

    /** The item was tapped. */
    void onItemSelected(Feed item);

    /** The item's context menu was opened. */
    void onItemContextMenu(Feed item);
}

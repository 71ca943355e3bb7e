package feed.reader.app.listeners;

import feed.reader.app.models.Article;
import feed.reader.app.models.Feed;

/**
 * Actions on a feed row of the explore lists.
 */
public interface FeedEventListener {

    /** The row was tapped: preview the feed. */
    void onFeedSelected(Feed feed);

    /** The feed was stored as a subscription. */
    void onFeedAdded(Article article);

    /** The row's context menu was opened: share the feed. */
    void onFeedContextMenu(Feed feed);
}

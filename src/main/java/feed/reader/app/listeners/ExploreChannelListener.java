package feed.reader.app.listeners;

import feed.reader.app.models.Source;

/**
 * Actions on a YouTube channel or playlist row of the explore lists.
 */
public interface ExploreChannelListener {

    /** The row was tapped: preview the channel or playlist. */
    void onYouTubeTypeClicked(Source source);

    /** The channel or playlist was stored as a subscription. */
    void onYouTubeTypeAdd(Source source);

    /** The row's context menu was opened: share the channel or playlist. */
    void onYoutubeContextMenu(Source source);
}

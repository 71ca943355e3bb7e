package feed.reader.app.listeners;

/**
 * Actions on a video row.
 */
public interface VideoActionListener {

    /** The row was tapped. */
    void onPlayVideo(String videoId);

    /** The row's context menu was opened. */
    void onShareVideo(String videoId, String title, String thumbUrl);
}

package feed.reader.app.model;

/**
 * How YoutubePlayerActivity handles orientation and fullscreen while a video plays.
 */
public enum PlaybackMode {
    /** Fullscreen follows the device: landscape enters it and portrait leaves it. */
    AUTO,
    /** As AUTO, but playback starts in fullscreen. */
    AUTO_START_WITH_LANDSCAPE,
    /** Fullscreen in landscape only. */
    ONLY_LANDSCAPE,
    /** Fullscreen in portrait only. */
    ONLY_PORTRAIT
}

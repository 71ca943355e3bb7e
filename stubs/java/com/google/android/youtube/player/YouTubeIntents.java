package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the YouTube Android Player API's YouTubeIntents: intents that open a channel or a
 * playlist in the YouTube app. Starting one fails when the app is not installed.
 */
public final class YouTubeIntents {

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeIntents() {
    }

    public static Intent createChannelIntent(Context context, String channelId) {
        return youTubeAppIntent("https://www.youtube.com/channel/" + channelId);
    }

    public static Intent createOpenPlaylistIntent(Context context, String playlistId) {
        return youTubeAppIntent("https://www.youtube.com/playlist?list=" + playlistId);
    }

    private static Intent youTubeAppIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(YOUTUBE_PACKAGE);
    }
}

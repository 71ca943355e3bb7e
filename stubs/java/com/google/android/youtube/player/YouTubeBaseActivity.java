package com.google.android.youtube.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the YouTube Android Player API's YouTubeBaseActivity: the activity that holds
 * YouTubePlayerViews. When it is destroyed, its players stop sending callbacks.
 */
public class YouTubeBaseActivity extends Activity {

    private final List<YouTubePlayerView> playerViews = new ArrayList<>();

    void addPlayerView(YouTubePlayerView playerView) {
        playerViews.add(playerView);
    }

    @Override
    protected void onDestroy() {
        for (YouTubePlayerView playerView : playerViews) {
            playerView.release();
        }
        super.onDestroy();
    }
}

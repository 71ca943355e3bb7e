package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

/**
 * Stand-in for the YouTube Android Player API's YouTubePlayerView. It plays no video and shows
 * nothing, but initialising with a developer key hands back a player that takes the video it is
 * asked to load and reports its state (loading, loaded, video started; an empty video id is not
 * playable) and its fullscreen changes to the app's listeners. Callbacks arrive on the main
 * thread. It keeps no state across a restart, so a player is never restored.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public YouTubePlayerView(Context context) {
        super(context);
        if (context instanceof YouTubeBaseActivity) {
            ((YouTubeBaseActivity) context).addPlayerView(this);
        }
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (TextUtils.isEmpty(developerKey)) {
            handler.post(() -> listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID));
        } else {
            handler.post(() -> listener.onInitializationSuccess(this, new Player(), false));
        }
    }

    void release() {
        handler.removeCallbacksAndMessages(null);
    }

    private class Player implements YouTubePlayer {

        private OnFullscreenListener fullscreenListener;
        private PlayerStateChangeListener stateListener;
        private PlayerStyle style = PlayerStyle.DEFAULT;
        private int fullscreenControlFlags;
        private boolean fullscreen;

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            this.style = style;
        }

        @Override
        public void setFullscreenControlFlags(int controlFlags) {
            fullscreenControlFlags = controlFlags;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (this.fullscreen == fullscreen) {
                return;
            }
            this.fullscreen = fullscreen;
            handler.post(() -> {
                if (fullscreenListener != null) {
                    fullscreenListener.onFullscreen(fullscreen);
                }
            });
        }

        @Override
        public void loadVideo(String videoId) {
            handler.post(() -> {
                if (stateListener == null) {
                    return;
                }
                stateListener.onLoading();
                if (TextUtils.isEmpty(videoId)) {
                    stateListener.onError(ErrorReason.NOT_PLAYABLE);
                    return;
                }
                stateListener.onLoaded(videoId);
                stateListener.onVideoStarted();
            });
        }
    }
}

/*
 * Plays one YouTube video, whose id comes from the "video_id" intent extra, in a full-window
 * YouTube Android Player API view, and can show an interstitial ad when the user leaves. onCreate
 * starts the ad setup, fixes the playback defaults and initializes the player view, and
 * onInitializationSuccess then sets orientation, style and loading. In the two auto playback
 * modes, device rotation and the player's full-screen toggle drive each other. If playback fails
 * for a reason other than the network, openVideo hands the video to the YouTube app or a browser,
 * and the result of that launch turns the fallback off.
 */
package feed.reader.app.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.facebook.ads.InterstitialAd;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import feed.reader.app.AppSettings;
import feed.reader.app.model.PlaybackMode;
import feed.reader.app.util.AdManager;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.VolumeController;

public class YoutubePlayerActivity extends YouTubeBaseActivity
        implements YouTubePlayer.OnFullscreenListener, YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener {

    private YouTubePlayerView playerView;
    private YouTubePlayer player;
    private String videoId;
    private YouTubePlayer.PlayerStyle playerStyle;
    private PlaybackMode playbackMode;
    /**
     * Cleared when the launch from openVideo returns with request code 1500, so a later error does
     * not open the video externally again.
     */
    private boolean fallbackEnabled = true;
    /**
     * Created only when interstitials are enabled and handed to AdManager; onDestroy drops
     * everything still posted to it.
     */
    private Handler handler;
    /**
     * At most one of the two ad objects is created, chosen by AppSettings.useFacebookInterstitial,
     * and onBackPressed shows the one of that kind if it has loaded.
     */
    private com.google.android.gms.ads.InterstitialAd admobAd;
    private InterstitialAd facebookAd;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //ads
        try {
            // Any failure while setting up ads is ignored, so the player is still created.
            if(AppSettings.isInterstitialEnabled()) {
                handler = new Handler();

                if(AppSettings.useFacebookInterstitial()) {
                    facebookAd = new InterstitialAd(this, AppSettings.getFacebookInterstitialPlacementId());
                    AdManager.showFacebookInterstitial(this, facebookAd, handler, true);
                } else {
                    admobAd = new com.google.android.gms.ads.InterstitialAd(this);
                    AdManager.showInterstitial(this, admobAd, handler, true);
                }
            }
        } catch (Exception ignored) {}

        loadPlaybackOptions();

        playerView = new YouTubePlayerView(this);
        // The initialization result arrives in onInitializationSuccess or onInitializationFailure
        // of this activity.
        playerView.initialize(AppSettings.getYoutubeApiKey(), this);
        addContentView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        //to display black screen while loading video
        playerView.setBackgroundResource(android.R.color.black);

        //reset
        AppUtils.applyWindowFlags(this);
    }

    private void loadPlaybackOptions() {
        // A missing extra leaves videoId null, and it is then passed unchanged to loadVideo and
        // openVideo.
        videoId = getIntent().getStringExtra("video_id");

        // Unset values fall back to the DEFAULT style and the AUTO mode.
        if (playerStyle == null) {
            playerStyle = YouTubePlayer.PlayerStyle.DEFAULT;
        }

        if (playbackMode == null) {
            playbackMode = PlaybackMode.AUTO;
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        this.player = player;

        //add listeners
        player.setOnFullscreenListener(this);
        player.setPlayerStateChangeListener(this);

        //orientation
        switch (playbackMode) {
            case AUTO:
                player.setFullscreenControlFlags(15);
                break;
            case AUTO_START_WITH_LANDSCAPE:
                player.setFullscreenControlFlags(15);
                player.setFullscreen(true);
                break;
            case ONLY_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                player.setFullscreenControlFlags(10);
                player.setFullscreen(true);
                break;
            case ONLY_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                player.setFullscreenControlFlags(10);
                player.setFullscreen(true);
                break;
            default:
                break;
        }

        //playback style
        switch (playerStyle) {
            case CHROMELESS:
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                break;
            case MINIMAL:
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                break;
            default:
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                break;
        }

        //playback video
        if (!wasRestored) {
            // A restored player keeps its previous video, so a video is only loaded, and playback
            // started, on a fresh initialization.
            player.loadVideo(videoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // A recoverable error shows the API's dialog with request code 2000, and onActivityResult
        // re-initializes the player for that code. Other errors show a message instead.
        if (errorReason.isUserRecoverableError()) {
            // If the error is recoverable, show the recovery dialog.
            errorReason.getErrorDialog(this, 2000).show();
        } else {
            AppUtils.showErrorMessage(this, String.format("There was an error initializing the YouTubePlayer (%s)", errorReason.toString()), true);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 2000) {
            // Re-initialize the player after the recovery dialog.
            playerView.initialize(AppSettings.getYoutubeApiKey(), this);
        } else if (requestCode == 1500) { // invoked by openVideo()
            fallbackEnabled = false;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //special handling for orientation changes
        switch (playbackMode) {
            case AUTO:
            case AUTO_START_WITH_LANDSCAPE:
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (player != null) {
                        player.setFullscreen(true);
                    }
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (player != null) {
                        player.setFullscreen(false);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFullscreen(final boolean fullscreen) {
        //special handling for orientation changes
        switch (playbackMode) {
            case AUTO:
            case AUTO_START_WITH_LANDSCAPE:
                if (fullscreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason error) {
        if (fallbackEnabled) {
            //open the video outside the player unless it is a network error
            if (!YouTubePlayer.ErrorReason.NETWORK_ERROR.equals(error)) {
                openVideo(videoId);
            }
        }
    }

    @Override
    public void onVideoStarted() {
        //reset
        AppUtils.applyWindowFlags(YoutubePlayerActivity.this);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Volume keys are consumed here: the volume is changed through VolumeController and the
        // window flags are re-applied. All other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            VolumeController.adjustVolume(this, true, true);
            //reset
            AppUtils.applyWindowFlags(YoutubePlayerActivity.this);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            VolumeController.adjustVolume(this, false, true);
            //reset
            AppUtils.applyWindowFlags(YoutubePlayerActivity.this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void openVideo(final String videoId) {
        try {
            Uri webVideo = Uri.parse(buildWatchUrl(videoId));
            // Tries the vnd.youtube scheme first. If no activity resolves it, the watch URL is
            // used instead, aimed at the YouTube app package when that is installed. Any exception
            // falls back to a plain watch-URL intent, and a second failure is ignored. Every
            // launch uses request code 1500, which disables the fallback once the launched screen
            // returns.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));

            if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
                intent = new Intent(Intent.ACTION_VIEW, webVideo);
                AppUtils.setPackageIfInstalled(this, intent, "com.google.android.youtube");
            }

            startActivityForResult(intent, 1500);
        } catch (Exception ignored) {
            try {
                Uri webVideo = Uri.parse(buildWatchUrl(videoId));
                Intent intent = new Intent(Intent.ACTION_VIEW, webVideo);

                startActivityForResult(intent, 1500);
            } catch (Exception ignored2) {
            }
        }
    }

    private String buildWatchUrl(String id) {
        return "http://www.youtube.com/watch?v=" + id;
    }

    /* region Blank */
    @Override
    public void onLoading() {
    }

    /**
     * Player-state callbacks required by the interface that need no action; of this interface,
     * only onError and onVideoStarted do work.
     */
    @Override
    public void onLoaded(String name) {
    }

    @Override
    public void onAdStarted() {
    }

    @Override
    public void onVideoEnded() {
    }
    /* endregion */

    @Override
    protected void onResume() {
        super.onResume();

        // Display settings are re-applied on every return to the player.
        AppUtils.applyDisplaySettings(this);
        AppUtils.releaseLock();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        //for the Facebook ad
        try {
            // Back first shows the loaded interstitial of the configured kind, if there is one. It
            // then leaves the player and restores the window flags that applyWindowFlags changed.
            // Exceptions in each step are swallowed so that the later steps still run.
            if(AppSettings.useFacebookInterstitial()) {
                if (facebookAd != null && facebookAd.isAdLoaded()) {
                    facebookAd.show();
                }
            } else {
                if (admobAd != null && admobAd.isLoaded()) {
                    admobAd.show();
                }
            }
        } catch (Exception ignored) {}

        try {
            super.onBackPressed();
        } catch (Exception e) {
        }

        AppUtils.restoreWindowFlags(this);
    }

    @Override
    protected void onDestroy() {
        try {
            if(handler != null) {
                // Passing null removes every pending callback and message, so nothing AdManager
                // posted runs after the activity is destroyed.
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception ignored) {}

        //for the Facebook ad
        try {
            if(facebookAd != null) {
                facebookAd.destroy();
            }
        } catch (Exception ignored) {}

        try {
            super.onDestroy();
        } catch (Exception ignored) {}
    }
}

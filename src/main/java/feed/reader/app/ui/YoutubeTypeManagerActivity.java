/*
 * Shows the subscriptions manager fragment in the shared YouTube host layout, with an up arrow
 * that acts as the back button.
 */
package feed.reader.app.ui;

import android.os.Bundle;

import feed.reader.app.ui.fragments.YoutubeTypeManagerFrag;
import feed.reader.app.util.AppUtils;

import org.jumborss.worldnews.R;

/**
 * Hosts the YouTube subscriptions manager (reorder by dragging, delete).
 */
public class YoutubeTypeManagerActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        YoutubeSearchActivity.showFragment(this, savedInstanceState, new YoutubeTypeManagerFrag());
        // The title is set after showFragment has made the toolbar the action bar, so it appears
        // there.
        setTitle(R.string.youtube_subscriptions);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}

package feed.reader.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import feed.reader.app.ui.fragments.YoutubeSearchFragment;
import feed.reader.app.util.AppUtils;

import org.jumborss.worldnews.R;

/**
 * Hosts the YouTube video search; a search intent (SearchManager.QUERY) starts with its query.
 */
public class YoutubeSearchActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        showFragment(this, savedInstanceState, new YoutubeSearchFragment());
    }

    /** Sets the host layout with its toolbar and, on a fresh start, the fragment. */
    static void showFragment(CommonActivity activity, Bundle savedInstanceState, Fragment fragment) {
        activity.setContentView(R.layout.activity_youtube_host);
        activity.setSupportActionBar(activity.findViewById(R.id.toolbar));
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}

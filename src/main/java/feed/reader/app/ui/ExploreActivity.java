/*
 * Builds a tabbed explore screen whose pages depend on two intent extras: a YouTube flag and an
 * optional country code. onCreate fills a TabsAdapter in a fixed order and attaches it to the
 * ViewPager and TabLayout. When a tab is reselected, that same order is used to cast the page back
 * to its fragment type and scroll it to the top. The activity also listens to its fragments:
 * picking a country starts a new copy of this activity for that code, preview and share requests
 * open dialogs, and each added feed or YouTube source gets a snackbar whose undo deletes it from
 * the database. Permission results are passed to the RSS page for OPML import or export.
 */
package feed.reader.app.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import feed.reader.app.database.FeedDatabase;
import feed.reader.app.listeners.CountryPickerListener;
import feed.reader.app.listeners.ExploreChannelListener;
import feed.reader.app.listeners.FeedEventListener;
import feed.reader.app.models.Article;
import feed.reader.app.models.Feed;
import feed.reader.app.models.Source;
import feed.reader.app.ui.fragments.CountryPickerFragment;
import feed.reader.app.ui.fragments.ExploreFeedsFragment;
import feed.reader.app.ui.fragments.RssPreviewDialogFragment;
import feed.reader.app.ui.fragments.SuggestionsFragment;
import feed.reader.app.ui.fragments.YoutubeExploreFragment;
import feed.reader.app.ui.fragments.YoutubePreviewDialogFragment;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

import org.jumborss.worldnews.R;

public class ExploreActivity extends CommonActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        FeedEventListener, ExploreChannelListener, CountryPickerListener {

    /**
     * Anchor for the snackbar shown after an add; if the layout lacks this view it stays null and
     * showAddedSnackbar shows nothing.
     */
    private CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the views inflated
        // afterwards pick it up.
        AppUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore);
        // Without extras these defaults give the RSS layout with no country, which has four tabs.
        boolean isYoutubeFeeds = false;
        String code = null;

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            isYoutubeFeeds = intent.getBooleanExtra("YOUTUBE_VIDEO_LIST", false);
            // A null or empty code means no country filter, and it is passed unchanged to the
            // fragment factories below.
            code = intent.getExtras().getString("country_code", null);
        }

        // -----------------------------------------------------------
        // Add Toolbar actionBar
        // -----------------------------------------------------------
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.add));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            // With a code the title becomes the country's name in the device language, e.g. code
            // "DE" gives "Germany" on an English device; otherwise it keeps the generic add label.
            if (!TextUtils.isEmpty(code)) {
                Locale myLocale = new Locale("", code);
                String country = myLocale.getDisplayCountry();
                actionBar.setTitle(country);
            }
        }

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        // -----------------------------------------------------------
        // Tab layout
        // -----------------------------------------------------------
        final TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());

        // Three layouts are possible: YouTube (YouTube, country picker, suggestions), RSS with a
        // country (RSS, YouTube), and RSS without a country (RSS, YouTube, suggestions, country
        // picker).
        if (isYoutubeFeeds) {
            adapter.addFragment(YoutubeExploreFragment.newInstanceForCountry(code), getString(R.string.youtube_api_service));
            // A pick starts a new ExploreActivity that carries only the country code and no
            // YouTube flag, so it opens in the two-tab RSS-with-country layout. For example,
            // picking "FR" gives RSS and YouTube tabs under France's name.
            adapter.addFragment(CountryPickerFragment.newInstance(new CountryPickerListener() {
                @Override
                public void onSelectCountry(String name, String code) {
                    try {
                        Intent intent = new Intent();
                        intent.putExtra("country_code", code);
                        intent.setClass(getApplicationContext(), ExploreActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        // If the start fails the error is only logged and the current screen stays
                        // as it is.
                        Timber.d("onSelectCountry() error= %s", e.getMessage());
                    }

                }
            }), getString(R.string.country));
            adapter.addFragment(SuggestionsFragment.newInstance(), getString(R.string.suggestions));
        } else {
            if (!TextUtils.isEmpty(code)) {
                adapter.addFragment(ExploreFeedsFragment.newInstanceForCountry(code), getString(R.string.rss_feed));
                adapter.addFragment(YoutubeExploreFragment.newInstanceForCountry(code), getString(R.string.youtube_api_service));
            } else {
                // code is null or empty here, so the RSS and YouTube pages are built without a
                // country.
                adapter.addFragment(ExploreFeedsFragment.newInstanceForCountry(code), getString(R.string.rss_feed));
                adapter.addFragment(YoutubeExploreFragment.newInstanceForCountry(code), getString(R.string.youtube_api_service));
                adapter.addFragment(SuggestionsFragment.newInstance(), getString(R.string.suggestions));
                // Same handler as the YouTube layout's picker: it restarts this activity for the
                // chosen country.
                adapter.addFragment(CountryPickerFragment.newInstance(new CountryPickerListener() {
                    @Override
                    public void onSelectCountry(String name, String code) {
                        try {
                            Intent intent = new Intent();
                            intent.putExtra("country_code", code);
                            intent.setClass(getApplicationContext(), ExploreActivity.class);
                            startActivity(intent);
                        } catch (Exception e) {
                            Timber.d("onSelectCountry() error= %s", e.getMessage());
                        }
                    }
                }), getString(R.string.country));
            }
        }

        // -----------------------------------------------------------
        // View Pager
        // -----------------------------------------------------------
        final ViewPager viewPager = findViewById(R.id.view_pager);
        // Without a pager the adapter is never attached and no tabs appear.
        if (viewPager != null) {
            viewPager.setAdapter(adapter);
            // -----------------------------------------------------------
            // Tab Layout
            // -----------------------------------------------------------
            final TabLayout tabLayout = findViewById(R.id.tabs);
            // Effectively final copy of isYoutubeFeeds; that variable is reassigned above, so the
            // anonymous listener cannot capture it.
            final boolean youtubeLayout = isYoutubeFeeds;
            if (tabLayout != null) {
                // setupWithViewPager creates one tab per adapter page and takes each title from
                // getPageTitle.
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        viewPager.setCurrentItem(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        // instantiateItem returns the fragment the adapter already holds for that
                        // page, or creates one through getItem, so the casts reach the live page.
                        // A wrong type or any other error is caught and only logged, and the
                        // reselect then does nothing.
                        try {
                            int position = viewPager.getCurrentItem();
                            PagerAdapter pagerAdapter = viewPager.getAdapter();
                            assert pagerAdapter != null;

                            // The casts follow the tab order set up above: in the YouTube layout
                            // positions 0 and 1 hold the YouTube and country fragments, otherwise
                            // the RSS and YouTube ones.
                            switch (position) {
                                case 0:
                                    if (youtubeLayout) {
                                        YoutubeExploreFragment fragment = (YoutubeExploreFragment) pagerAdapter.instantiateItem(viewPager, position);
                                        // isAdded keeps scrollToTop from running on a fragment
                                        // that is not attached to the activity.
                                        if (fragment.isAdded()) {
                                            fragment.scrollToTop();
                                        }
                                    } else {
                                        ExploreFeedsFragment fragment = (ExploreFeedsFragment) pagerAdapter.instantiateItem(viewPager, position);
                                        if (fragment.isAdded()) {
                                            fragment.scrollToTop();
                                        }
                                    }
                                    break;
                                case 1:
                                    if (youtubeLayout) {
                                        CountryPickerFragment picker = (CountryPickerFragment) pagerAdapter.instantiateItem(viewPager, position);
                                        if (picker.isAdded()) {
                                            picker.scrollToTop();
                                        }
                                        break;
                                    }
                                    YoutubeExploreFragment youtubeFragment = (YoutubeExploreFragment) pagerAdapter.instantiateItem(viewPager, position);
                                    if (youtubeFragment.isAdded()) {
                                        youtubeFragment.scrollToTop();
                                    }
                                    break;
                                // Positions 2 and 3 exist only in the three- and four-tab layouts,
                                // and in both of them position 2 is the suggestions page.
                                case 2:
                                    SuggestionsFragment frag = (SuggestionsFragment) pagerAdapter.instantiateItem(viewPager, position);
                                    if (frag.isAdded()) {
                                        frag.scrollToTop();
                                    }
                                    break;
                                // Only the four-tab RSS layout without a country has a fourth
                                // page, which is the country picker.
                                case 3:
                                    CountryPickerFragment countryFrag = (CountryPickerFragment) pagerAdapter.instantiateItem(viewPager, position);
                                    if (countryFrag.isAdded()) {
                                        countryFrag.scrollToTop();
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            Timber.d("onCreate() error= %s", e.getMessage());
                        }
                    }
                });
            }

            // Opens on the first page, whichever layout was built.
            viewPager.setCurrentItem(0);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button; other items go to the superclass.
        if (item == null) {
            return false;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. When it is granted, request code 400 runs an
        // OPML export and 401 an import on the RSS page; any other code is ignored.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // This is null when the current page is not the RSS fragment, and the granted
            // permission then triggers nothing.
            ExploreFeedsFragment fragment = getExploreFeedFragment();
            if (fragment != null && fragment.isAdded()) {
                if (requestCode == 400) {
                    fragment.exportOPML();
                } else if (requestCode == 401) {
                    fragment.importOPML();
                }
            }

        }
    }


    /** Takes the picks of a country picker the system recreated, as the listeners given in onCreate do. */
    @Override
    public void onSelectCountry(String name, String code) {
        try {
            Intent intent = new Intent();
            intent.putExtra("country_code", code);
            intent.setClass(getApplicationContext(), ExploreActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            Timber.d("onSelectCountry() error= %s", e.getMessage());
        }
    }

    /**
     * Channels and playlists differ only in the URL built from the source's unique id and in the
     * share scheme string, and both open the same share dialog.
     */
    @Override
    public void onYoutubeContextMenu(Source source) {
        try {
            String playlistChannel;
            String scheme;

            if (source.isChannel()) {
                playlistChannel = AppUtils.getChannelUrl(source.getUniqueId());
                scheme = getString(R.string.scheme_channel);
            } else {
                playlistChannel = AppUtils.getPlaylistUrl(source.getUniqueId());
                scheme = getString(R.string.scheme_playlist);
            }
            Bundle bundle = AppUtils.buildShareBundle(source.getTitle(), playlistChannel, source.getImageUrl(), source.getUniqueId(), scheme);
            AppUtils.showShareDialog(this, getSupportFragmentManager(), bundle);
        } catch (Exception e) {
            Timber.d("onYoutubeContextMenuCreated() error= %s", e.getMessage());
        }
    }

    @Override
    public void onFeedContextMenu(Feed feed) {
        try {
            // Arguments go in as site URL, feed URL, description, title, scheme; the YouTube
            // handler fills the same slots with title, URL, image URL, id, scheme.
            Bundle bundle = AppUtils.buildShareBundle(feed.getSiteUrl(), feed.getUrl(), feed.getDescription(), feed.getTitle(), getString(R.string.scheme_kurasa));
            AppUtils.showShareDialog(this, getSupportFragmentManager(), bundle);
        } catch (Exception e) {
            Timber.d("onExploreFeedContextMenuCreated() error= %s", e.getMessage());
        }
    }

    @Override
    public void onFeedAdded(Article article) {
        AppPreferences.toggleRefreshAll(this);
        showAddedSnackbar(article, null, true);
        AppPreferences.setFindFavicon(this, true);
    }

    @Override
    public void onYouTubeTypeClicked(Source source) {
        try {
            // When offline a tap does nothing: no preview and no message.
            if (NetworkUtils.isConnected(this)) {
                YoutubePreviewDialogFragment.newInstance(source).show(getSupportFragmentManager(), "youTubeTypePreview");
            }
        } catch (Exception e) {
            Timber.d("onYouTubeTypeClicked() error= %s", e.getMessage());
        }
    }

    @Override
    public void onYouTubeTypeAdd(Source source) {
        // Unlike onFeedAdded, this does not set the favicon flag.
        AppPreferences.toggleRefreshAll(this);
        showAddedSnackbar(null, source, false);
    }

    @Override
    public void onFeedSelected(Feed feed) {
        try {
            if (NetworkUtils.isConnected(this)) {
                RssPreviewDialogFragment.newInstance(feed).show(getSupportFragmentManager(), "feedPreview");
            }
        } catch (Exception e) {
            Timber.d("onFeedClicked() error= %s", e.getMessage());
        }
    }

    // -----------------------------------------------------------
    // Snackbar feedback
    // -----------------------------------------------------------
    private void showAddedSnackbar(final Article article, final Source source, final boolean isArticle) {
        // isArticle decides which argument is read: true needs a non-null article, false a
        // non-null source, and the unused one may be null. Undo deletes that same object from the
        // database. With no anchor view there is no snackbar and so no undo.
        try {
            if (coordinatorLayout != null) {
                String feedback = isArticle ? getString(R.string.added, article.getTitle()) : getString(R.string.added, source.getTitle());
                final Snackbar snackBar = Snackbar.make(coordinatorLayout, feedback, Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.txt_undo), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isArticle) {
                                    FeedDatabase.deleteFeedFromDatabase(ExploreActivity.this, article);
                                } else {
                                    FeedDatabase.deleteYouTubeTypeFromDatabase(ExploreActivity.this, source);
                                }
                            }
                        });
                snackBar.setActionTextColor(ContextCompat.getColor(this, R.color.app_primary_material_orange));
                snackBar.show();
            }
        } catch (Exception e) {
            Timber.d("insertFeedback() error= %s", e.getMessage());
        }
    }

    /**
     * Moves the pager to the given page index. It does nothing if the pager view is missing, and
     * on failure it logs instead of throwing.
     */
    public void selectTab(int index) {
        try {
            ViewPager viewPager = findViewById(R.id.view_pager);
            if (viewPager != null) {
                viewPager.setCurrentItem(index);
            }
        } catch (Exception e) {
            Timber.d("setCurruntItem() error= %s", e.getMessage());
        }
    }

    /**
     * Returns the current page as an ExploreFeedsFragment. It returns null when there is no pager
     * or adapter, or when the current page is another fragment type, because the failed cast is
     * caught.
     */
    private ExploreFeedsFragment getExploreFeedFragment() {
        try {
            ViewPager viewPager = findViewById(R.id.view_pager);
            if (viewPager != null && viewPager.getAdapter() != null) {
                int position = viewPager.getCurrentItem();
                return (ExploreFeedsFragment) viewPager.getAdapter().instantiateItem(viewPager, position);
            }
        } catch (Exception e) {
            Timber.d("getExploreFeedFragment(): error= %s", e.getMessage());
        }
        return null;
    }

    // -----------------------------------------------------------
    // Adapter FragmentPagerAdapter
    // -----------------------------------------------------------
    private static class TabsAdapter extends FragmentPagerAdapter {
        /**
         * Parallel lists: addFragment appends to both, so titles.get(i) always names
         * fragments.get(i).
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();


        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called only before setAdapter in onCreate; nothing here calls notifyDataSetChanged, so
         * the pager does not learn of pages added later.
         */
        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        /**
         * FragmentPagerAdapter calls this only when it does not already hold a fragment for the
         * position. After the system recreates the activity, the restored fragments are used
         * instead of these new list entries.
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}

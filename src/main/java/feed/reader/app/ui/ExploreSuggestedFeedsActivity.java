/*
 * Shows suggested RSS feeds or YouTube sources for one locale, with a toolbar spinner that
 * switches between topics. On first launch the topic list and starting index come from the intent,
 * and after recreation from the saved state; the first category's locale position is used for the
 * whole list. Each spinner selection replaces the one fragment in the container: the YouTube
 * explore page when the topic name matches the YouTube label, otherwise the RSS explore page for
 * that locale and topic. The activity also handles its fragments' preview, share and add events,
 * and offers an undo snackbar that deletes what was just added.
 */
package feed.reader.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import feed.reader.app.listeners.FeedEventListener;
import feed.reader.app.listeners.ExploreChannelListener;
import feed.reader.app.models.Article;
import feed.reader.app.models.Category;
import feed.reader.app.models.Feed;
import feed.reader.app.models.Source;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.ui.fragments.ExploreFeedsFragment;
import feed.reader.app.ui.fragments.RssPreviewDialogFragment;
import feed.reader.app.ui.fragments.YoutubeExploreFragment;
import feed.reader.app.ui.fragments.YoutubePreviewDialogFragment;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import org.jumborss.worldnews.R;

public class ExploreSuggestedFeedsActivity extends CommonActivity
        implements FeedEventListener, ExploreChannelListener {

    /**
     * Locale index shared by every category in topicList and passed to both fragment factories.
     */
    private int localePosition;
    private ViewGroup rootView;
    /**
     * Categories received through the intent; their order defines the spinner indices used by
     * topicPosition and topicNames.
     */
    private List<Category> topicList = new ArrayList<>();
    private int topicPosition;
    /**
     * Names from topicList in the same order; the spinner shows them, and each selection compares
     * one against the YouTube label.
     */
    private String[] topicNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore_feed);
        Toolbar toolbarTop = findViewById(R.id.toolbar);
        rootView = findViewById(R.id.viewRoot);

        // -----------------------------------------------------------
        // Retrieve previous parameters
        // -----------------------------------------------------------
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                // The intent is expected to carry a non-empty topicList, since its first element
                // supplies the locale position.
                topicList = (List<Category>) intent.getSerializableExtra("topicList");
                localePosition = topicList.get(0).getLocalePosition();
                // Starts at the first topic when the extra is absent.
                topicPosition = intent.getIntExtra("topicPosition", 0);
            }

            if (topicList != null) {
                topicNames = new String[topicList.size()];
                for (int i = 0; i < topicList.size(); i++) {
                    Category category = topicList.get(i);
                    topicNames[i] = category.getName();
                }
            }

        } else {
            localePosition = savedInstanceState.getInt("localePosition");
            topicPosition = savedInstanceState.getInt("topicPosition");

            topicList = (List<Category>) savedInstanceState.getSerializable("topicList");
            topicNames = savedInstanceState.getStringArray("topicNames");
            // Reset topicNames
            if ((topicNames == null || topicNames.length == 0) && topicList != null && topicList.size() > 0) {
                topicNames = new String[topicList.size()];
                for (int i = 0; i < topicList.size(); i++) {
                    Category category = topicList.get(i);
                    topicNames[i] = category.getName();
                }
            }
        }

        if (toolbarTop != null) {
            setSupportActionBar(toolbarTop);

            Spinner spinner = findViewById(R.id.spinner);
            if (spinner != null) {
                // Without names the spinner gets no adapter, so no selection is reported and the
                // container stays empty.
                if (topicNames != null) {
                    spinner.setAdapter(new ThemedTopicAdapter(toolbarTop.getContext(), topicNames));
                }

                // Only the listener fills the container. The spinner reports its current selection
                // after layout, so the page for topicPosition appears without a separate
                // transaction.
                spinner.setSelection(topicPosition);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                        // topicPosition is updated here so that onSaveInstanceState stores the
                        // topic the user picked last.
                        topicPosition = i;
                        // Update the contents of the fragment container
                        // as appropriate
                        if (topicNames[topicPosition].equalsIgnoreCase(getString(R.string.youtube_api_service))) {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container, YoutubeExploreFragment.newInstanceForLocale(localePosition), "suggestedYoutubeFrag")
                                    .commit();
                        } else {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container, ExploreFeedsFragment.newInstanceForLocale(localePosition, topicPosition), "suggestedFeedsFrag")
                                    .commit();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        }


        // -----------------------------------------------------------
        // Setup System bar actionBar
        // -----------------------------------------------------------
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The spinner takes the place of the title, so the text title is hidden.
            actionBar.setDisplayShowTitleEnabled(false);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saves every value that onCreate reads back from the bundle. The Serializable cast relies
        // on the list object held in topicList being serializable.
        state.putInt("localePosition", localePosition);
        state.putInt("topicPosition", topicPosition);
        state.putSerializable("topicList", (Serializable) topicList);
        state.putStringArray("topicNames", topicNames);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onFeedContextMenu(Feed feed) {
        try {
            // Arguments go in as site URL, feed URL, description, title, scheme, the same order
            // the explore tabs use.
            Bundle bundle = AppUtils.buildShareBundle(feed.getSiteUrl(), feed.getUrl(), feed.getDescription(), feed.getTitle(), getString(R.string.scheme_kurasa));
            AppUtils.showShareDialog(this, getSupportFragmentManager(), bundle);
        } catch (Exception e) {
            Timber.d("onExploreFeedContextMenuCreated() error= %s", e.getMessage());
        }
    }

    @Override
    public void onFeedSelected(Feed feed) {
        try {
            // When offline a tap does nothing: no preview and no message.
            if (NetworkUtils.isConnected(this)) {
                RssPreviewDialogFragment.newInstance(feed).show(getSupportFragmentManager(), "preview");
            }
        } catch (Exception e) {
            Timber.d("onFeedClicked() error= %s", e.getMessage());
        }
    }

    @Override
    public void onFeedAdded(Article article) {
        AppPreferences.toggleRefreshAll(this);
        showAddedSnackbar(article, null, true);
        // Only RSS additions set the favicon flag; onYouTubeTypeAdd below does not.
        AppPreferences.setFindFavicon(this, true);
    }

    @Override
    public void onYouTubeTypeClicked(Source source) {
        try {
            if (NetworkUtils.isConnected(this)) {
                YoutubePreviewDialogFragment.newInstance(source).show(getSupportFragmentManager(), "youTubeTypePreview");
            }
        } catch (Exception e) {
            Timber.d("onYouTubeTypeClicked() error= %s", e.getMessage());
        }
    }

    @Override
    public void onYouTubeTypeAdd(Source source) {
        AppPreferences.toggleRefreshAll(this);
        showAddedSnackbar(null, source, false);
    }

    @Override
    public void onYoutubeContextMenu(Source source) {
        try {
            String playlistChannel;
            String scheme;

            // Channel and playlist sources differ in URL and share scheme, and both are built from
            // the source's unique id.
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
    public void onBackPressed() {
        try {
            // Exceptions from the default back handling are logged and swallowed, so a failure
            // leaves the user on this screen instead of crashing the app.
            super.onBackPressed();
        } catch (Exception e) {
            Timber.d("onBackPressed() error= %s", e.getMessage());
        }

    }

    // -----------------------------------------------------------
    // Snackbar feedback
    // -----------------------------------------------------------
    private void showAddedSnackbar(final Article article, final Source source, final boolean isArticle) {
        try {
            // isArticle decides which of article and source is read here and later deleted by
            // undo, and the unused one may be null. No snackbar is shown when rootView is missing.
            if (rootView != null) {
                String feedback = isArticle ? getString(R.string.added, article.getTitle()) : getString(R.string.added, source.getTitle());
                final Snackbar snackBar = Snackbar.make(rootView, feedback, Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.txt_undo), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isArticle) {
                                    FeedDatabase.deleteFeedFromDatabase(ExploreSuggestedFeedsActivity.this, article);
                                } else {
                                    FeedDatabase.deleteYouTubeTypeFromDatabase(ExploreSuggestedFeedsActivity.this, source);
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
     * Spinner adapter whose drop-down uses the theme set through ThemedSpinnerAdapter.
     */
    private static class ThemedTopicAdapter extends ArrayAdapter<String>
            implements ThemedSpinnerAdapter {
        /**
         * Support helper that holds the drop-down theme and supplies an inflater that uses it.
         */
        private final Helper themeWrapper;

        ThemedTopicAdapter(Context context, String[] items) {
            super(context, android.R.layout.simple_list_item_1, items);
            themeWrapper = new Helper(context);
        }

        /**
         * Only the drop-down rows are built here; the closed spinner shows ArrayAdapter's default
         * view for the same layout.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;

            // convertView is reused when given, and only new rows are inflated, through the
            // helper's inflater so they take the drop-down theme.
            if (convertView == null) {
                // Inflate the drop down using the theme inflater.
                LayoutInflater inflater = themeWrapper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
                view = convertView;
            }

            TextView textView = view.findViewById(android.R.id.text1);
            // Each row shows the topic name at this position, in the order of topicNames.
            textView.setText(getItem(position));

            return view;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return themeWrapper.getDropDownViewTheme();
        }

        /**
         * Stores the theme in the helper, and drop-down rows inflated after this use it.
         */
        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            themeWrapper.setDropDownViewTheme(theme);
        }
    }
}

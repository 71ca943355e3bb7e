/*
 * Lets the user find feeds and shows them in a grid. The feeds come from a typed query, an address
 * opened from another app, preset lists in bundled JSON assets, or an OPML file, and the same
 * screen also writes subscribed feeds out as OPML. Every path runs in an AsyncTask that assigns a
 * fresh list to the shared feeds field on a worker thread and fills it. On the main thread,
 * notifyResultsChanged then hands that list to the adapter and the options menu is refreshed.
 * Parallel network lookups are joined with a CountDownLatch before a task returns, and duplicates
 * are dropped by feed address through containsTitle.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import feed.reader.app.AppSettings;
import feed.reader.app.MyApplication;
import feed.reader.app.adapters.ExploreFeedsAdapter;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.listeners.FeedEventListener;
import feed.reader.app.models.Article;
import feed.reader.app.models.Feed;
import feed.reader.app.models.FeedList;
import feed.reader.app.models.Setting;
import feed.reader.app.parser.XmlFeedParser;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkUtils;
import feed.reader.app.views.GridSpacingDecoration;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.jumborss.worldnews.R;
import org.xmlpull.v1.XmlSerializer;

import timber.log.Timber;

/**
 * A fragment that fetches feeds
 * from requested urls in background
 */
public class ExploreFeedsFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextInputEditText searchInput;
    /**
     * Current result list, shared by every task. Each task assigns a new FeedList on its worker
     * thread and fills it, then the main thread gives that instance to the adapter. Because the
     * reference is replaced rather than cleared, the adapter must be handed it again through
     * setFeeds.
     */
    private FeedList feeds;
    private ExploreFeedsAdapter adapter;
    /**
     * Host activity cast in onAttach. It stays null when the context does not implement the
     * interface, and it is passed to the adapter as it is.
     */
    private FeedEventListener listener;
    /**
     * Kept so that onConfigurationChanged can remove this decoration before adding one sized for
     * the new column count.
     */
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * Last trimmed query text. It is updated on focus changes and on searches, and it is saved
     * across recreation in onSaveInstanceState.
     */
    private String searchQuery;
    /**
     * Set when results come from a bundled preset list. onViewCreated passes it to the adapter as
     * the hide-website flag.
     */
    private boolean isPreset = false;

    /**
     * Builds an instance whose arguments hold only a country code. onViewCreated then loads that
     * country's preset feeds from the bundled country list.
     */
    public static ExploreFeedsFragment newInstanceForCountry(String countryCode){
        ExploreFeedsFragment fragment = new ExploreFeedsFragment();
        Bundle args = new Bundle();
        args.putString("country_code", countryCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds an instance for a locale index and a topic index into the bundled suggestions list.
     * onViewCreated reads a missing key as -1, so both indexes must be zero or more for anything
     * to load.
     */
    public static ExploreFeedsFragment newInstanceForLocale(int localePosition, int topicPosition){
        ExploreFeedsFragment fragment = new ExploreFeedsFragment();
        Bundle args = new Bundle();
        args.putInt("localePosition", localePosition);
        args.putInt("topicPosition", topicPosition);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this public no-argument constructor, so any per-instance
     * input must travel in the arguments bundle set by the factory methods.
     */
    public ExploreFeedsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener reacts only to the global refresh key, and it checks the fragment's state
        // before touching views, since a preference change can arrive while the fragment is being
        // torn down.
        AppPreferences.registerPreferenceChangeListener(getActivity(), preferenceListener);
        try {
            // If the host does not implement FeedEventListener, the cast throws. The error is
            // logged and listener stays null instead of the attach failing.
            listener = (FeedEventListener) context;
        } catch (Exception e){
            Timber.e("onAttach() error= %s", e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explore_feeds, container, false);

        Button searchButton = view.findViewById(R.id.btnSearch);
        searchInput = view.findViewById(R.id.editTextQuery);
        recyclerView = view.findViewById(R.id.recycler_view_list);
        progressBar = view.findViewById(R.id.progress);

        // The keyboard's search action runs a normal search. Any other editor action returns
        // false, so its default handling still runs.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(false);
                    return true;
                }
                return false;
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                try {
                    // Captures the trimmed text both when focus is gained and when it is lost.
                    // This keeps the saved query in step with what was typed, even when no search
                    // was run.
                    searchQuery = searchInput.getText().toString().trim();
                } catch (Exception e){
                    Timber.e("onFocusChange() error= %s", e.getMessage());
                }
            }
        });

        // The button and the keyboard action share search(false), which asks the remote lookup for
        // up to 50 results.
        searchButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                search(false);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On recreation the saved list and query are restored and nothing is fetched again. The
        // VIEW intent and the arguments are handled only on first creation.
        if (savedInstanceState != null) {
            feeds = (FeedList) savedInstanceState.getSerializable("rssFeed");
            searchQuery = (String) savedInstanceState.getCharSequence("search_query");
        } else {
            try {

                assert getActivity() != null;
                Intent intent = getActivity().getIntent();
                // An address opened with this app arrives as a VIEW intent. Its data string is
                // mapped from the app's own schemes to an address that search or OPML import can
                // use.
                if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {

                    if (!TextUtils.isEmpty(intent.getDataString())) {
                        String feedUrl = intent.getDataString();
                        Timber.d("feedUrl= %s", feedUrl);
                        // Channel and playlist scheme addresses are left alone here and start no
                        // search.
                        if (!feedUrl.startsWith(getString(R.string.scheme_channel))
                                && !feedUrl.startsWith(getString(R.string.scheme_playlist))){
                            if (feedUrl.startsWith(getString(R.string.scheme_kurasa) + "://")) {
                                feedUrl = intent.getDataString().replace(getString(R.string.scheme_kurasa) + "://", "http://");
                                searchInput.setText(feedUrl);
                                search(true);
                            } else if (feedUrl.startsWith(getString(R.string.scheme_feed) + ":")) {
                                if (feedUrl.startsWith(getString(R.string.scheme_feed) + "://")){
                                    feedUrl = intent.getDataString().replace(getString(R.string.scheme_feed) + "://", "http://");
                                } else {
                                    feedUrl = intent.getDataString().replace(getString(R.string.scheme_feed) + ":", "");
                                }
                                searchInput.setText(feedUrl);
                                search(true);
                            } else if (feedUrl.startsWith(getString(R.string.scheme_rss) + "://")) {
                                feedUrl = intent.getDataString().replace(getString(R.string.scheme_rss) + "://", "http://");
                                searchInput.setText(feedUrl);
                                search(true);
                            } else if (feedUrl.startsWith(getString(R.string.scheme_content) + "://")) {
                                OpmlTask opmlTask = new OpmlTask(getActivity(), true);
                                opmlTask.execute(intent);
                            }
                        }
                    }

                } else {

                    // Arguments are read only when the activity was not opened with a VIEW intent,
                    // so such an intent takes precedence over the factory arguments.
                    if (getArguments() != null) {
                        String countryCode = getArguments().getString("country_code", null);
                        int localePosition = getArguments().getInt("localePosition", -1);
                        int topicPosition = getArguments().getInt("topicPosition", -1);

                        // A country code takes precedence over the locale pair when both are
                        // present. Either case sets isPreset, which the adapter receives further
                        // down.
                        if (!TextUtils.isEmpty(countryCode)){
                            isPreset = true;
                            FeedsLoadTask feedsLoadTask = new FeedsLoadTask(getActivity(), true);
                            feedsLoadTask.execute(countryCode);
                        } else if (localePosition > -1 && topicPosition > -1){
                            isPreset = true;
                            FeedsLoadTask feedsLoadTask = new FeedsLoadTask(getActivity(), false);
                            // The indexes are passed as strings because the task takes String
                            // varargs. loadFeeds parses them back with Integer.parseInt.
                            feedsLoadTask.execute(String.valueOf(localePosition), String.valueOf(topicPosition));
                        }

                    }

                }

            } catch (Exception e){
                Timber.e("onViewCreated() error= %s", e.getMessage());
            }
        }

        // A first load without saved state starts from an empty list. A task started above later
        // swaps in its own list through notifyResultsChanged.
        if (feeds == null){
            feeds = new FeedList();
        }

        // Building the adapter after starting the tasks works because onPostExecute is posted to
        // the main thread. It can therefore only run after this method returns and the adapter
        // exists.
        adapter = new ExploreFeedsAdapter(getActivity(), feeds);
        adapter.setListener(listener);
        adapter.setHideWebsite(isPreset);
        setupRecyclerView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Codes 403 and 402 are the ones importOPML and exportOPML pass to startActivityForResult.
        // The chosen document's Uri is in the result intent, and the boolean selects reading or
        // writing it.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            if (requestCode == 403){
                OpmlTask opmlTask = new OpmlTask(getActivity(), true);
                opmlTask.execute(intent);
            } else if (requestCode == 402){
                OpmlTask opmlTask = new OpmlTask(getActivity(), false);
                opmlTask.execute(intent);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The query is always saved, but the list only when it is non-empty. An empty screen
        // therefore restores with a null list, and onViewCreated creates a fresh one.
        bundle.putCharSequence("search_query", searchQuery);
        if (feeds != null && feeds.getSize() > 0){
            bundle.putSerializable("rssFeed", feeds);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_explore, menu);
        } catch (Exception e){
            Timber.e("onCreateOptionsMenu() error= %s", e.getMessage());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem miImportAll = menu.findItem(R.id.menu_import_all);
        if (miImportAll != null) {
            // Import all is shown only for a non-empty list whose modified flag is set. OpmlTask
            // sets that flag when importing, so imported lists show the item and lists built by
            // the other tasks do not.
            miImportAll.setVisible(AppUtils.isOpmlSupported() && feeds != null && feeds.getSize() > 0
                    && feeds.isModified());
            AppUtils.tintMenuItem(getActivity(), miImportAll);
        }
        MenuItem miImport = menu.findItem(R.id.menu_import_opml);
        if (miImport != null) {
            // Import and export depend only on the OPML support check, whatever the current list
            // holds.
            miImport.setVisible(AppUtils.isOpmlSupported());
            AppUtils.tintMenuItem(getActivity(), miImport);
        }
        MenuItem miExport = menu.findItem(R.id.menu_export_opml);
        if (miExport != null) {
            miExport.setVisible(AppUtils.isOpmlSupported());
            AppUtils.tintMenuItem(getActivity(), miExport);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) return false;
        switch (item.getItemId()) {
            case R.id.menu_export_opml:
                // Clearing the field and the results first leaves the list empty. Invalidating the
                // menu then hides import all before the document picker opens.
                clearSearchFocus(true);
                assert getActivity() != null;
                getActivity().invalidateOptionsMenu();
                exportOPML();
                return true;

            case R.id.menu_import_all:
                // The adapter adds every listed feed itself. Nothing happens if the view, and with
                // it the adapter, has not been built yet.
                if (adapter != null){
                    adapter.addAllFeeds();
                }
                return true;

            case R.id.menu_import_opml:
                clearSearchFocus(true);
                assert getActivity() != null;
                getActivity().invalidateOptionsMenu();
                importOPML();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // The first visible position is kept so the user stays at the same item after the
            // column count changes. It falls back to the top when no layout manager is set.
            int scrollPosition = 0;
            if (recyclerView.getLayoutManager() != null){
                scrollPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            }
            // The old decoration has to be removed before updateLayoutManager adds a new one.
            // Otherwise both spacing decorations would apply and their offsets would add up.
            recyclerView.removeItemDecoration(itemDecoration);
            updateLayoutManager();
            recyclerView.scrollToPosition(scrollPosition);

        } catch (Exception e){
            Timber.e("onConfigurationChanged() error= %s", e.getMessage());
        }
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                    String[] prefKeys = {"global_refresh"};

                    // Preference changes that arrive while the fragment is not added, is detached
                    // or is being removed are ignored. The same happens for keys not listed in
                    // prefKeys.
                    if (isAdded() && !isDetached() && !isRemoving()){
                        if (Arrays.asList(prefKeys).indexOf(key) != -1){
                            refreshList();
                        }
                    }
                }
            };

    private void setupRecyclerView() {

        updateLayoutManager();
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself on each update.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a grid layout manager and its matching decoration from the same column-count
     * resource, which can differ by configuration. It stores the decoration so it can be removed
     * later.
     */
    private void updateLayoutManager(){
        RecyclerView.LayoutManager layoutManager = createLayoutManager(getResources());
        itemDecoration = createItemDecoration(getResources());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(itemDecoration);
    }

    private RecyclerView.LayoutManager createLayoutManager(Resources resources) {
        int columnCount = resources.getInteger(R.integer.num_explore_columns);
        return new GridLayoutManager(getActivity(), columnCount);
    }

    private GridSpacingDecoration createItemDecoration(Resources resources) {
        // Reads the same num_explore_columns resource as createLayoutManager, so the decoration's
        // span count always matches the grid's column count.
        int spanCount = resources.getInteger(R.integer.num_explore_columns);
        int spacing = resources.getDimensionPixelSize(R.dimen.explore_card_side_padding);
        int padding = resources.getDimensionPixelSize(R.dimen.explore_item_card_top_bottom_padding);
        return new GridSpacingDecoration(spanCount, spacing, padding, true);
    }

    /**
     * Called with false before a search so the typed text survives, and with true before an OPML
     * pick. In both cases the result list is emptied afterwards.
     */
    private void clearSearchFocus(boolean clearField){
        try {
            if (searchInput != null) {
                if (clearField){
                    searchInput.setText("");
                }
                searchInput.clearFocus();
            }
            clearResultList();
        } catch (Exception e){
            Timber.e("clearSearchFocus() error= %s", e.getMessage());
        }
    }

    private void clearResultList(){
        try {
            // Only a non-empty list is replaced, which avoids a pointless adapter refresh when the
            // screen is already empty.
            if (feeds != null && feeds.getSize() > 0){
                feeds = new FeedList();
                notifyResultsChanged();
            }
        } catch (Exception e){
            Timber.e("clearResultList() error= %s", e.getMessage());
        }
    }

    private void showProgress() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    private void notifyResultsChanged() {
        try {
            // A task can finish after the fragment has left its activity, so the method returns
            // early instead of touching the adapter. setFeeds is needed because the tasks replace
            // the feeds reference rather than filling the adapter's copy.
            if (!isAdded()) return;
            if (adapter != null && feeds != null) {
                adapter.setFeeds(feeds);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Timber.e("notifyDataSetChanged() error= %s", e.getMessage());
        }
    }

    private void refreshList() {
        try {
            // Rebinds the visible rows in place without changing the list, and only when there are
            // rows. The preference listener uses this when the global refresh setting changes.
            if(recyclerView != null && recyclerView.getAdapter() != null
                    && recyclerView.getAdapter().getItemCount() > 0){
                recyclerView.setVerticalScrollBarEnabled(true);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            Timber.e("refreshList() error= %s", e.getMessage());
        }
    }

    /**
     * Returns without any feedback when offline, when the view is gone, or when the trimmed query
     * is empty. The alternate flag becomes the task's lookUp mode: true for addresses passed in by
     * an intent, false for typed searches.
     */
    private void search(boolean alternate) {
        if (!NetworkUtils.isConnected(getActivity())) return;
        if (searchInput == null) return;
        // Empties the previous results and drops focus before the task starts, so the progress bar
        // shows over an empty grid. Dropping focus also fires onFocusChange, which stores the
        // current text.
        clearSearchFocus(false);
        String query = searchInput.getText().toString().trim();
        if (TextUtils.isEmpty(query)) return;
        searchQuery = query;
        AppUtils.hideKeyboard(searchInput, getActivity());
        FeedSearchTask feedSearchTask = new FeedSearchTask(alternate);
        feedSearchTask.execute(query);
    }

    /**
     * scroll to the top of the results list
     */
    public void scrollToTop() {
        try {
            if (recyclerView != null) {
                recyclerView.scrollToPosition(0);
            }
        } catch (Exception e) {
            Timber.e("scrollToTop() error= %s", e.getMessage());
        }
    }

    /**
     * import feeds from an OPML file
     */
    public void importOPML() {
        try {
            // Without read permission, the permission is requested and the method ends. The picker
            // opens only on a later call, once permission has been granted.
            if (AppUtils.hasReadStoragePermission(getActivity())) {
                if (isExternalStorageAvailable() && AppUtils.isOpmlSupported()) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // Any MIME type is accepted. A file without matching outline elements simply
                    // produces an empty list in parseOpml.
                    intent.setType("*/*");
                    startActivityForResult(intent, 403);
                }
            } else {
                AppUtils.requestReadStoragePermission(getActivity());
            }
        } catch (Exception e) {
            Timber.e("importOPML() error= %s", e.getMessage());
        }
    }

    /**
     * export feeds to an OPML file
     */
    public void exportOPML() {
        try {
            if (AppUtils.hasWriteStoragePermission(getActivity())) {
                if (isExternalStorageAvailable() && AppUtils.isOpmlSupported()) {
                    // CREATE_DOCUMENT lets the user choose where to save. The suggested name is
                    // the app name followed by .opml, and the chosen Uri returns in
                    // onActivityResult with code 402.
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("text/xml");
                    intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name) + ".opml");
                    startActivityForResult(intent, 402);
                }
            } else {
                AppUtils.requestWriteStoragePermission(getActivity());
            }
        } catch (Exception e) {
            Timber.e("exportOPML() error= %s", e.getMessage());
        }
    }

    /**
     * A read-only mount also counts as available, and exportOPML relies on this same check.
     */
    public boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Fetches one address directly and, if the body parses as a feed, adds a single Feed built
     * from its channel-level data. FeedSearchTask starts this task only when the remote lookup
     * found nothing for a keyword that is a valid URL.
     */
    @SuppressLint("StaticFieldLeak")
    private class SiteSearchTask extends AsyncTask<String, Void, String> {

        protected String searchSite(String... strings) {

            try {
                feeds = new FeedList();
                String siteUrl = strings[0].replace("site:", "");
                if (!siteUrl.startsWith("http://") && !siteUrl.startsWith("https://")) {
                    siteUrl = "http://" + siteUrl;
                }
                fetchSitePage(siteUrl);
            } catch (Exception e){
                Timber.e("doInBackground() error= %s", e.getMessage());
            }
            return null;
        }

        protected void showResult(String result) {

            // The activity may be gone by the time the fetch ends, so isAdded guards every view
            // and menu call. Both branches refresh the adapter; the else branch also turns a null
            // list into an empty one.
            if (isAdded()) {
                hideProgress();
                if (feeds != null && feeds.getSize() > 0) {
                    notifyResultsChanged();
                } else {
                    feeds = new FeedList();
                    notifyResultsChanged();
                }
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected String doInBackground(String... strings) {
            return searchSite(strings);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        /**
         * Makes a blocking call on the task's worker thread, using a client derived from the
         * app-wide one. Only a successful response is parsed. Failures and exceptions are not
         * logged and leave the list empty.
         */
        private void fetchSitePage(String siteUrl){

            final String feedUrl = siteUrl;
            OkHttpClient okHttpClient = MyApplication.getInstance().getHttpClient();

            Request request = new Request.Builder()
                    .url(HttpUrl.parse(siteUrl))
                    .build();

            Response response = null;
            try {
                response = NetworkUtils
                        .buildHttpClient(okHttpClient, false, 10, 10)
                        .newCall(request)
                        .execute();
                if (response.isSuccessful()) {

                    String charset = AppUtils.getCharset(response.headers());

                    try {

                        // An empty charset from the headers makes parseFeedXml detect the encoding
                        // from the body. Otherwise Jsoup decodes the stream with the declared
                        // charset.
                        if (TextUtils.isEmpty(charset)){
                            // no charset specified
                            parseFeedXml(feedUrl, response.body().byteStream(), charset, true);
                        } else {
                            // charset specified
                            parseFeedXml(feedUrl, response.body().byteStream(), charset, false);
                        }

                    } catch (Exception e) {
                        Timber.e("onResponse() error= %s, feedUrl= %s", e.getMessage(), feedUrl);
                    } finally {
                        // The byte stream is closed here and the body in the outer finally, so the
                        // connection is released on every path. Errors while closing are ignored
                        // because parsing has already finished.
                        try {
                            response.body().byteStream().close();
                        } catch (Exception ignored) {
                        }
                    }
                }

            } catch (Exception e){

            } finally {
                try {
                    if (response != null){
                        response.body().close();
                    }
                } catch (Exception ignored){
                }
            }
        }

        /**
         * Parses the body with Jsoup's XML parser and, if it holds at least one item or entry,
         * adds one Feed for it to the shared list. Title, description, link and image are read
         * from the first element with each tag, but only when that element is not inside an item
         * or entry. Missing values fall back to the fetched address's protocol and host, or to
         * icon lookups.
         */
        private void parseFeedXml(String feedLink, InputStream inputStream,
                                         String charset, boolean detectCharset) {

            if (inputStream == null) return;

            try {

                Document doc;

                if (detectCharset){
                    String reEncodeXml = new XmlFeedParser().reEncodeInputStream(inputStream, feedLink);

                    if (TextUtils.isEmpty(reEncodeXml)) {
                        /* If phase 1 fails i.e returns an empty result, try phase 2 i.e read the input
                        stream as is using UTF-8 charset */
                        reEncodeXml = IOUtils.toString(inputStream, "UTF-8");
                    }

                    doc = Jsoup.parse(reEncodeXml, "", Parser.xmlParser());

                } else {
                    doc = Jsoup.parse(inputStream, charset, "", Parser.xmlParser());
                }
                // Item sets are tried in turn: RSS channel items, Atom feed entries, RDF items,
                // then items directly under a feed element. The first non-empty match is used. If
                // none match, the page is treated as not a feed and nothing is added.
                Elements items = doc.select("channel").select("item");
                if (items.isEmpty()) {
                    items = doc.select("feed").select("entry");
                    if (items.isEmpty()) {
                        items = doc.select("rdf|rdf").select("item");
                        if (items.isEmpty()) {
                            items = doc.select("feed").select("item");
                        }
                    }
                }

                if (!items.isEmpty()) {
                    Feed feed = new Feed();
                    String feedTitle = "";

                    // Only the document's first title element is checked. If it belongs to an item
                    // or entry, the channel title stays empty and the host-based fallback below is
                    // used; later title elements are not searched.
                    Element siteTitle = doc.getElementsByTag("title").first();
                    if (siteTitle != null && !siteTitle.parent().tagName().equals("item") &&
                            !siteTitle.parent().tagName().equals("entry")) {
                        feedTitle = siteTitle.text();
                    }

                    if (TextUtils.isEmpty(feedTitle)) {
                        try {
                            URL url = new URL(feedLink);
                            feedTitle = url.getProtocol() + "://" + url.getHost();
                        } catch (Exception ignored) {
                            feedTitle = feedLink;
                        }
                    }

                    String feedDescription = "";

                    Element siteDescription = doc.getElementsByTag("description").first();
                    if (siteDescription != null && !siteDescription.parent().tagName().equals("item") &&
                            !siteDescription.parent().tagName().equals("entry")) {
                        feedDescription = siteDescription.text();
                        // The description text goes into setIconUrl, the same slot the other tasks
                        // use for descriptions. It is stored only when the first description
                        // element is channel-level.
                        feed.setIconUrl(feedDescription);
                    }

                    String websiteUrl = "";

                    Element siteUrl = doc.getElementsByTag("link").first();
                    if (siteUrl == null) {
                        siteUrl = doc.select("link[rel=alternate]").first();
                    }

                    if (siteUrl != null && !siteUrl.parent().tagName().equals("item") &&
                            !siteUrl.parent().tagName().equals("entry")) {
                        // Atom links carry the address in an href attribute rather than as text.
                        // So the text is used when present, and href otherwise.
                        if (!TextUtils.isEmpty(siteUrl.text())) {
                            websiteUrl = siteUrl.text();
                        } else {
                            websiteUrl = siteUrl.attr("href");
                        }
                    }

                    // A site link that is missing, equal to the feed address, or not http-based is
                    // replaced by the feed address's protocol and host.
                    if (TextUtils.isEmpty(websiteUrl) || websiteUrl.equalsIgnoreCase(feedLink)
                            || !websiteUrl.startsWith("http")) {
                        try {
                            URL url = new URL(feedLink);
                            websiteUrl = url.getProtocol() + "://" + url.getHost();
                        } catch (Exception ignored) {
                            websiteUrl = feedLink;
                        }
                    }

                    String feedImageUrl = "";

                    // RSS channels nest the logo address in image/url. An image element inside an
                    // item or entry is ignored, and no later image is looked for.
                    Element imageUrl = doc.getElementsByTag("image").first();

                    if (imageUrl != null && !imageUrl.parent().tagName().equals("item") &&
                            !imageUrl.parent().tagName().equals("entry")) {
                        if (imageUrl.getElementsByTag("url").first() != null) {
                            feedImageUrl = imageUrl.getElementsByTag("url").first().text();
                        }
                    }

                    // If there is no channel image, a remote icon lookup for the website is tried.
                    // The first entry in its icons array with a non-empty url is used, and entries
                    // that fail to read are skipped.
                    if (TextUtils.isEmpty(feedImageUrl) && !TextUtils.isEmpty(websiteUrl)){
                        JSONObject jsonObject = AppUtils.fetchJson(AppUtils
                                .buildIconsLookupUrl(websiteUrl), 5, 5);

                        if (jsonObject != null){
                            JSONArray results = null;

                            try {
                                results =  jsonObject.getJSONArray("icons");
                            } catch (Exception ignored){
                            }

                            // isNull(0) is also true for an empty array, so an icons array with no
                            // entries skips the loop.
                            if (results == null || results.isNull(0)){
                                // Do nothing
                            } else {

                                for (int j = 0; j < results.length(); j++) {
                                    try {
                                        JSONObject jsonItem = results.getJSONObject(j);
                                        String url = jsonItem.getString("url").trim();
                                        if (!TextUtils.isEmpty(url)) {
                                            feedImageUrl = url;
                                            break;
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }

                    // The last resort is an icon address that AppUtils.getIconUrl derives from the
                    // website. If that throws, the image stays empty.
                    if (TextUtils.isEmpty(feedImageUrl)) {
                        try {
                            if (!TextUtils.isEmpty(websiteUrl)) {
                                feedImageUrl = AppUtils.getIconUrl(websiteUrl);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // Every task fills Feed the same way: setTitle holds the feed address,
                    // setSiteUrl the display name, setUrl the website, setDescription the image
                    // address and setIconUrl the description text.
                    feed.setSiteUrl(feedTitle);
                    feed.setTitle(feedLink);
                    feed.setUrl(websiteUrl);
                    feed.setDescription(feedImageUrl);

                    // containsTitle compares against the stored feed addresses, so a given address
                    // is listed only once.
                    if (!feeds.containsTitle(feedLink)) {
                        feeds.addFeed(feed);
                    }
                }
            } catch (Exception e) {
                Timber.e("parseXml() error= %s feedUrl= %s", e.getMessage(), feedLink);
            }
        }
    }

    /**
     * Queries the remote feed lookup for the keyword and, when the keyword can be read as a site
     * address, for that address too, running the requests in parallel. lookUp true asks for one
     * result per query and adds a per-result icon lookup. false asks for up to 50 and skips the
     * icon lookup.
     */
    @SuppressLint("StaticFieldLeak")
    private class FeedSearchTask extends AsyncTask<String, Void, String> {
        private boolean lookUp;

        FeedSearchTask(boolean lookUp){
            this.lookUp = lookUp;
        }

        protected String searchInBackground(String... strings) {
            String keyword = "";

            try {

                feeds = new FeedList();
                keyword = strings[0];

                keyword = keyword.replace("site:", "");
                // For example, an address from an intent searches with limit 1 and a typed query
                // with limit 50. The limit is built into the URL by AppUtils.buildFeedUrl.
                int limit = lookUp ? 1 : 50;

                List<SearchRequest> queries = new ArrayList<>();
                String queryUrl = AppUtils.buildFeedUrl(keyword, limit);
                queries.add(new SearchRequest(queryUrl, false));

                try {
                    // also look the query up as a website address
                    if (AppUtils.isValidUrl(keyword)) {
                        // A valid URL that already starts with http or https needs no second
                        // query, because the keyword query covers it. A valid URL without a scheme
                        // gets a second query for its http form.
                        if (!keyword.startsWith("http://") && !keyword.startsWith("https://")) {
                            String siteUrl = "http://" + keyword;
                            if (AppUtils.isValidUrl(siteUrl)) {
                                String keywordUrl = AppUtils.buildFeedUrl(siteUrl, limit);
                                queries.add(new SearchRequest(keywordUrl, false));
                            }
                        }
                    } else {
                        // A keyword that is not a valid URL as typed is still tried as an http
                        // address. If that form is valid, a bare host is searched both as text and
                        // as an address.
                        String siteUrl = "http://" + keyword;
                        if (AppUtils.isValidUrl(siteUrl)) {
                            String keywordUrl = AppUtils.buildFeedUrl(siteUrl, limit);
                            queries.add(new SearchRequest(keywordUrl, false));
                        }
                    }
                } catch (Exception e) {
                    Timber.d("doInBackground(Feedly) error= %s", e.getMessage());
                }

                if (!queries.isEmpty()) {
                    fetchSearchResults(queries, lookUp);
                }

            } catch (Exception e) {
                Timber.e("doInBackground() error= %s", e.getMessage());
            }

            // The keyword is returned with 'site:' removed, so showSearchResult can fall back to
            // fetching it directly.
            return keyword;
        }

        protected void showSearchResult(String keyword) {
            if (isAdded()) {
                hideProgress();
                if (feeds != null && feeds.getSize() > 0) {
                    // Sorting runs on the main thread after every callback has finished, because
                    // the latch kept doInBackground from returning before then.
                    feeds.sortFeeds();
                    notifyResultsChanged();

                } else if (feeds != null && feeds.getSize() == 0) {
                    // An empty result for a keyword that is a valid URL starts SiteSearchTask,
                    // which fetches the address itself. Its onPreExecute shows the progress bar
                    // again until that fetch ends.
                    if (!TextUtils.isEmpty(keyword) && AppUtils.isValidUrl(keyword)) {
                        SiteSearchTask siteSearchTask = new SiteSearchTask();
                        siteSearchTask.execute(keyword);
                    } else {
                        notifyResultsChanged();
                    }
                } else {
                    // Reached only when feeds is null. A new empty list is assigned so the adapter
                    // never receives null.
                    feeds = new FeedList();
                    notifyResultsChanged();
                }
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected String doInBackground(String... strings) {
            return searchInBackground(strings);
        }

        @Override
        protected void onPostExecute(String result) {
            showSearchResult(result);
        }

        /**
         * Enqueues every request at once, then blocks the worker thread on a latch sized to the
         * request count. With two queries the latch starts at 2, and await returns once both calls
         * have counted down, whether they failed or succeeded.
         */
        private void fetchSearchResults(List<SearchRequest> requests, final boolean lookUp)
                throws InterruptedException{

            final CountDownLatch latch = new CountDownLatch(requests.size());
            final OkHttpClient okHttpClient = NetworkUtils
                    .buildHttpClient(MyApplication.getInstance().getHttpClient(), false, 10, 10);

            for (final SearchRequest request : requests) {

                // The flag selects how the JSON is read. The isGoogle form reads
                // responseData.entries with url, link and contentSnippet keys. Every request built
                // in searchInBackground passes false, so results, feedId, website and description
                // are read instead.
                final boolean isFromGoogle = request.isGoogle();

                Request httpRequest = new Request.Builder()
                        .url(HttpUrl.parse(request.getUrl()))
                        .build();

                Call call = okHttpClient.newCall(httpRequest);

                call.enqueue(new Callback() {
                    // A failed call adds nothing, but it still has to count down. Otherwise await
                    // in fetchSearchResults would never return.
                    public void onFailure(Call call, IOException e) {
                        latch.countDown();
                    }

                    public void onResponse(Call call, Response response) {
                        try {
                            try {
                                if (response.isSuccessful()) {
                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                    JSONArray results = null;

                                    if (isFromGoogle){
                                        results =  jsonObject
                                                .getJSONObject("responseData")
                                                .getJSONArray("entries");
                                    } else {
                                        results =  jsonObject.getJSONArray("results");
                                    }

                                    // isNull(0) also covers an empty array, so a response with no
                                    // results adds nothing.
                                    if (results != null && !results.isNull(0)) {
                                        for (int i = 0; i < results.length(); i++) {
                                            try {
                                                JSONObject feedItem = results.getJSONObject(i);
                                                Feed feed = new Feed();

                                                String feedId = "";
                                                String feedLink = "";
                                                String feedTitle = "";
                                                String feedDescription = "";
                                                String feedImageUrl = "";

                                                // Lookup ids carry a 'feed/' prefix in front of the
                                                // address. Stripping it stores the bare address,
                                                // which matches the addresses containsTitle compares
                                                // and the ones OPML import stores.
                                                feedId =  feedItem.getString(isFromGoogle ? "url" : "feedId").trim();

                                                if (feedId.startsWith("feed/")){
                                                    feedId = feedId.substring("feed/".length());
                                                }

                                                // Empty ids and ids already in the list are skipped
                                                // before any further work, including the possible
                                                // icon request.
                                                if (!TextUtils.isEmpty(feedId)
                                                        && !feeds.containsTitle(feedId)) {

                                                    try {
                                                        feedLink = feedItem.getString(isFromGoogle ? "link" : "website").trim();
                                                    } catch (Exception ignored){
                                                    }

                                                    // Same fallback as in parseFeedXml: the website
                                                    // becomes the feed address's protocol and host. If
                                                    // the address does not parse, feedLink keeps the
                                                    // value it was read with.
                                                    if (TextUtils.isEmpty(feedLink) || feedLink.equalsIgnoreCase(feedId)
                                                            || !feedLink.startsWith("http")) {
                                                        try {
                                                            URL url = new URL(feedId);
                                                            feedLink = url.getProtocol() + "://" + url.getHost();
                                                        } catch (Exception ignored) {
                                                        }
                                                    }

                                                    try {
                                                        // Titles and descriptions may contain HTML, and
                                                        // Jsoup keeps only the text. For example,
                                                        // '<b>World</b> news' becomes 'World news'.
                                                        feedTitle = Jsoup.parse(feedItem.getString("title")).body().text();
                                                    } catch (Exception ignored){
                                                    }

                                                    try {
                                                        feedDescription = Jsoup.parse(feedItem.getString(isFromGoogle ? "contentSnippet" : "description")).body().text();
                                                    } catch (Exception ignored){
                                                    }

                                                    if (TextUtils.isEmpty(feedTitle)){
                                                        feedTitle = feedLink;
                                                    }

                                                    // Image candidates are tried in the order visualUrl,
                                                    // iconUrl, logo. A missing key throws, which is
                                                    // ignored, and the next key is tried.
                                                    try {
                                                        feedImageUrl = feedItem.getString("visualUrl").trim();
                                                    } catch (Exception ignored){
                                                    }

                                                    if (TextUtils.isEmpty(feedImageUrl)){
                                                        try {
                                                            feedImageUrl = feedItem.getString("iconUrl").trim();
                                                        } catch (Exception ignored){
                                                        }
                                                    }

                                                    if (TextUtils.isEmpty(feedImageUrl)){
                                                        try {
                                                            feedImageUrl = feedItem.getString("logo").trim();
                                                        } catch (Exception ignored){
                                                        }
                                                    }

                                                    // Only in lookUp mode, where each query returns at
                                                    // most one result, does a result trigger an extra
                                                    // blocking icons request from the callback thread.
                                                    if (TextUtils.isEmpty(feedImageUrl) && lookUp){
                                                        JSONObject iconsJson = AppUtils.fetchJson(AppUtils
                                                                .buildIconsLookupUrl(feedLink), 5, 5);

                                                        if (iconsJson != null){
                                                            JSONArray icons = null;

                                                            try {
                                                                icons =  iconsJson.getJSONArray("icons");
                                                            } catch (Exception ignored){
                                                            }

                                                            if (icons == null || icons.isNull(0)){
                                                                // Do nothing
                                                            } else {

                                                                for (int ii = 0; ii < icons.length(); ii++) {
                                                                    try {
                                                                        JSONObject iconItem = icons.getJSONObject(ii);
                                                                        String url = iconItem.getString("url").trim();
                                                                        if (!TextUtils.isEmpty(url)) {
                                                                            feedImageUrl = url;
                                                                            break;
                                                                        }
                                                                    } catch (Exception ignored) {
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                    if (TextUtils.isEmpty(feedImageUrl)) {
                                                        try {
                                                            if (!TextUtils.isEmpty(feedLink)){
                                                                feedImageUrl = AppUtils.getIconUrl(feedLink);
                                                            }
                                                        } catch (Exception ignored) {
                                                        }
                                                    }

                                                    feed.setTitle(feedId);
                                                    feed.setUrl(feedLink);
                                                    feed.setSiteUrl(feedTitle);
                                                    feed.setIconUrl(feedDescription);
                                                    feed.setDescription(feedImageUrl);
                                                    feed.setOrder(isFromGoogle ? 1 : 0);

                                                    // Checked again because the callbacks of both
                                                    // queries run on separate threads and may have added
                                                    // the same address since the check above.
                                                    if (!feeds.containsTitle(feedId)) {
                                                        feeds.addFeed(feed);
                                                    }
                                                }

                                            } catch (Exception e) {
                                                Timber.e("onResponse() error= %s isFromGoogle= %s",
                                                        e.getMessage(), isFromGoogle);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            } finally {
                                try {
                                    response.body().close();
                                } catch (Exception ignored) {
                                }
                            }
                        } finally {
                            // Runs even when parsing throws, after the body is closed, so each
                            // enqueued call releases the latch exactly once.
                            latch.countDown();
                        }
                    }
                });
            }
            latch.await();
        }
    }

    /**
     * Loads preset feeds from bundled JSON assets without any network access. byCountry chooses
     * between one country's list and a topic within a locale. Each entry supplies its own name,
     * and optionally an image, description and website.
     */
    @SuppressLint("StaticFieldLeak")
    private class FeedsLoadTask extends AsyncTask<String, Void, Void> {

        private boolean byCountry;
        private Context context;

        FeedsLoadTask(Context context, boolean byCountry){
            this.context = context;
            this.byCountry = byCountry;
        }

        protected Void loadFeeds(String... strings) {
            try {
                feeds = new FeedList();

                if (byCountry){
                    final String countryCode = strings[0];
                    // The countries array is scanned for the first object whose id matches the
                    // code, ignoring case, and the loop stops there. A malformed entry before the
                    // match is logged and skipped.
                    String json = AppUtils.readAssetFile(context, "country_feeds.json");
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray data = jsonObject.getJSONArray("countries");

                    if (!data.isNull(0) && data.length() > 0) {
                        for (int i = 0; i < data.length(); i++) {

                            try {
                                JSONObject object = data.getJSONObject(i);

                                String id = object.getString("id");

                                if (id.equalsIgnoreCase(countryCode)){
                                    JSONArray countryFeeds = object.getJSONArray("feeds");
                                    if (!countryFeeds.isNull(0) && countryFeeds.length() > 0) {
                                        addFeedsFromJson(countryFeeds);
                                    }
                                    break;
                                }


                            } catch (Exception e) {
                                Timber.e("doInBackground(1) error= %s", e.getMessage());
                            }
                        }
                    }

                } else {
                    // The positions index the locales array and then that locale's topics. A topic
                    // index past the end throws inside the inner try and is logged there; a bad
                    // locale index falls through to the outer catch. Either way the list stays
                    // empty.
                    final int localePosition = Integer.parseInt(strings[0]);
                    final int topicPosition = Integer.parseInt(strings[1]);
                    String json = AppUtils.readAssetFile(context, "suggestions.json");
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray locales = jsonObject.getJSONArray("locales");

                    if (!locales.isNull(0) && locales.length() > 0) {
                        JSONObject locale = locales.getJSONObject(localePosition);
                        JSONArray topics = locale.getJSONArray("topics");
                        try {
                            JSONObject topic = topics.getJSONObject(topicPosition);
                            JSONArray topicFeeds = topic.getJSONArray("feeds");
                            if (!topicFeeds.isNull(0) && topicFeeds.length() > 0) {
                                addFeedsFromJson(topicFeeds);
                            }
                        } catch (Exception e) {
                            Timber.e("doInBackground(0) error= %s", e.getMessage());
                        }
                    }
                }

            } catch (Exception e){
                Timber.e("doInBackground() error= %s", e.getMessage());
            }
            return null;
        }

        protected void showResult(Void result) {

            if (isAdded()) {
                hideProgress();
                if (feeds != null && feeds.getSize() > 0) {
                    notifyResultsChanged();
                } else {
                    feeds = new FeedList();
                    notifyResultsChanged();
                }
                assert getActivity() != null;
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Void doInBackground(String... strings) {
            return loadFeeds(strings);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        /**
         * url and name are required: getString throws when either is missing, and that entry alone
         * is skipped. web and image are optional. Relative values are joined to
         * AppSettings.getShortLinkUrl with a slash, so an image 'img/a.png' becomes the short-link
         * base followed by '/img/a.png'.
         */
        private void addFeedsFromJson(JSONArray feedsJsonArray){
            for (int j = 0; j < feedsJsonArray.length(); j++) {

                try {

                    JSONObject feedItem = feedsJsonArray.getJSONObject(j);

                    String feedId = feedItem.getString("url").trim();
                    String feedName = feedItem.getString("name").trim();
                    String websiteUrl = "";
                    String feedDescription = "";
                    String feedImageUrl = "";

                    if (!feedItem.isNull("web")){
                        websiteUrl = feedItem.getString("web").trim();
                        if (!TextUtils.isEmpty(websiteUrl) && !websiteUrl.startsWith("http")){
                            websiteUrl =  AppSettings.getShortLinkUrl() + "/" + websiteUrl;
                        }
                    }

                    if (!feedItem.isNull("description")){
                        feedDescription = feedItem.getString("description").trim();
                    }

                    if (!feedItem.isNull("image")){
                        feedImageUrl = feedItem.getString("image").trim();
                    }

                    if (!TextUtils.isEmpty(feedImageUrl)){
                        if (!feedImageUrl.startsWith("http")){
                            feedImageUrl =  AppSettings.getShortLinkUrl() + "/" + feedImageUrl;
                        }
                    } else {
                        // With no image, the icon is derived from the feed address itself, because
                        // the website may be empty.
                        feedImageUrl = AppUtils.getIconUrl(feedId);
                    }

                    Feed feed = new Feed();
                    feed.setTitle(feedId);
                    feed.setSiteUrl(feedName);
                    feed.setDescription(feedImageUrl);
                    feed.setIconUrl(feedDescription);
                    feed.setUrl(websiteUrl);
                    if (!feeds.containsTitle(feedId)) {
                        feeds.addFeed(feed);
                    }

                } catch (Exception e){
                    Timber.e("doInBackground(0) error= %s", e.getMessage());
                }
            }
        }
    }

    /**
     * Pairs a lookup URL with the flag that fetchSearchResults uses to pick which JSON keys to
     * read.
     */
    private class  SearchRequest {
        private String url;
        private boolean isGoogle;

        SearchRequest(String url, boolean isFromGoogle){
            this.url = url;
            this.isGoogle = isFromGoogle;
        }

        boolean isGoogle(){
            return this.isGoogle;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Imports feeds from, or exports subscriptions to, the document Uri in the intent's data.
     * Import fills the list shown on screen. Export writes the database's categories and feeds and
     * does not change the list.
     */
    @SuppressLint("StaticFieldLeak")
    private class OpmlTask extends AsyncTask<Intent, Void, Void> {

        private boolean importMode;
        private Context context;

        OpmlTask(Context context, boolean importMode){
            this.context = context;
            this.importMode = importMode;
        }

        protected Void importOrExportInBackground(Intent... intents) {

            try {
                if (importMode){

                    InputStream inputStream = null;
                    // The modified flag is set before parsing, so the import-all menu item appears
                    // once the imported list is shown.
                    feeds = new FeedList();
                    feeds.setModified(true);

                    try {
                        inputStream = context.getContentResolver().openInputStream(intents[0].getData());
                        parseOpml(inputStream);
                    } catch (Exception e){
                        Timber.e("doInBackground(1) error= %s", e.getMessage());
                    } finally {
                        try {
                            IOUtils.closeQuietly(inputStream);
                        } catch (Exception ignored){
                        }
                    }
                } else {
                    Uri uri = intents[0].getData();
                    ParcelFileDescriptor opml = null;

                    try {
                        // Mode 'w' opens the document for writing. writeOpml closes its output
                        // stream, and the finally here closes the descriptor.
                        opml = context.getContentResolver().openFileDescriptor(uri, "w");
                        assert opml != null;
                        writeOpml(new FileOutputStream(opml.getFileDescriptor()));
                    } catch (Exception e){
                        Timber.e("doInBackground(2) error= %s", e.getMessage());
                    } finally {
                        IOUtils.closeQuietly(opml);
                    }

                }
            } catch (Exception e){
                Timber.e("doInBackground() error= %s", e.getMessage());
            }
            return null;
        }

        protected void showResult(Void result) {
            if (isAdded()) {
                hideProgress();
                if (feeds != null && feeds.getSize() > 0) {
                    notifyResultsChanged();
                } else {
                    feeds = new FeedList();
                    notifyResultsChanged();
                }
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Void doInBackground(Intent... intents) {
            return importOrExportInBackground(intents);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        /**
         * Reads the file as UTF-8 XML and handles each outline whose xmlurl attribute begins with
         * http, which skips folder outlines that have no feed address. Each address is looked up
         * remotely with limit 1 only to find an icon. The feed itself is built from the outline's
         * own attributes, whatever the lookup returns.
         */
        private void parseOpml(InputStream inputStream)
                throws IOException, InterruptedException {

            Document doc = Jsoup.parse(inputStream, "UTF-8", "", Parser.xmlParser());
            final Elements outlines = doc.select("outline[xmlurl^=http]");
            if (!outlines.isEmpty()) {

                // The latch counts one per outline, and both callbacks call addOutlineFeed before
                // counting down. With three feed outlines, three lookups run in parallel, and all
                // three feeds are added even if every lookup fails.
                final CountDownLatch latch = new CountDownLatch(outlines.size());
                final OkHttpClient okHttpClient = NetworkUtils
                        .buildHttpClient(MyApplication.getInstance().getHttpClient(), false, 5, 5);

                for (final Element element : outlines) {

                    String feedUrl = element.attr("xmlurl");
                    String searchUrl = AppUtils.buildFeedUrl(feedUrl, 1);

                    Request request = new Request.Builder()
                            .url(HttpUrl.parse(searchUrl))
                            .build();

                    Call call = okHttpClient.newCall(request);

                    call.enqueue(new Callback() {
                        // A failed lookup still adds the outline, with only the icon derived from
                        // its website, if any.
                        public void onFailure(Call call, IOException e) {

                            Feed feed = new Feed();

                            addOutlineFeed(element, feed);

                            latch.countDown();
                        }

                        public void onResponse(Call call, Response response) {

                            Feed feed = new Feed();

                            try {
                                try {

                                    if (response.isSuccessful()) {
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        JSONArray results = jsonObject.getJSONArray("results");

                                        if (!results.isNull(0)) {

                                            try {

                                                JSONObject jsonItem = results.getJSONObject(0);

                                                String siteIcon = "";

                                                try {
                                                    siteIcon = jsonItem.getString("visualUrl").trim();
                                                } catch (Exception ignored){
                                                }

                                                if (TextUtils.isEmpty(siteIcon)){
                                                    try {
                                                        siteIcon = jsonItem.getString("iconUrl").trim();
                                                    } catch (Exception ignored){
                                                    }
                                                }

                                                if (TextUtils.isEmpty(siteIcon)){
                                                    try {
                                                        siteIcon = jsonItem.getString("logo").trim();
                                                    } catch (Exception ignored){
                                                    }
                                                }

                                                // The icon is stored through setDescription.
                                                // addOutlineFeed checks that slot before deriving an
                                                // icon from the website.
                                                if (!TextUtils.isEmpty(siteIcon)){
                                                    feed.setDescription(siteIcon);
                                                }

                                            } catch (Exception e){
                                                Timber.e("onResponse() error= %s", e.getMessage());
                                            }
                                        }
                                    }
                                } catch (Exception ignored) {
                                } finally {
                                    try {
                                        response.body().close();
                                    } catch (Exception ignored) {
                                    }
                                }

                            } finally {
                                // Runs after every response, successful or not, so the outline is
                                // added even when the JSON cannot be read.
                                addOutlineFeed(element, feed);

                                latch.countDown();
                            }
                        }
                    });
                }

                latch.await();
            }
        }

        /**
         * Takes the name from title, then text, then htmlurl, then xmlurl, using the first
         * non-empty one. When the direct parent is an outline with a non-blank title, that title
         * is stored through setLanguage as the category.
         */
        private void addOutlineFeed(Element element, Feed feed){

            String title = element.attr("title");
            if (TextUtils.isEmpty(title)) {
                title = element.attr("text");
            }
            String feedUrl = element.attr("xmlurl");
            String websiteUrl = element.attr("htmlurl");

            if (TextUtils.isEmpty(title)){
                if (!TextUtils.isEmpty(websiteUrl)){
                    title = websiteUrl;
                } else {
                    title = feedUrl;
                }
            }

            try {
                if (TextUtils.isEmpty(feed.getDescription())){
                    if (!TextUtils.isEmpty(websiteUrl)){
                        feed.setDescription(AppUtils.getIconUrl(websiteUrl));
                    }
                }
            } catch (Exception ignored){
            }

            try {
                if (element.parent() != null && element.parent().tagName().equals("outline")){
                    if (element.parent().hasAttr("title")) {
                        String category = element.parent().attr("title").trim();
                        if (!TextUtils.isEmpty(category)){
                            feed.setLanguage(category);
                        }
                    }
                }
            } catch (Exception ignored){
            }

            feed.setSiteUrl(title);
            feed.setTitle(feedUrl);
            feed.setUrl(websiteUrl);

            // An address listed in several folders is added only once, from whichever callback
            // reaches this check first.
            if (!feeds.containsTitle(feedUrl)) {
                feeds.addFeed(feed);
            }
        }

        /**
         * Serializes subscriptions as OPML. The head holds the app name and a store address built
         * from the package name. The body holds one outline per feed, in the database's sorted
         * category order; categories without feeds write nothing.
         */
        private void writeOpml(FileOutputStream fileOutputStream) throws IOException {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fileOutputStream, "UTF-8");
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "opml");
            serializer.attribute(null, "version", "1.3.4");
            serializer.startTag(null, "head");
            serializer.startTag(null, "title");
            serializer.text(getString(R.string.app_name));
            serializer.endTag(null, "title");
            serializer.startTag(null, "url");
            serializer.text("https://play.google.com/store/apps/details?id=" + context.getPackageName());
            serializer.endTag(null, "url");
            serializer.endTag(null, "head");
            serializer.startTag(null, "body");

            ReaderDatabase database = ReaderDatabase.getInstance(context);

            List<Setting> categories = database.getSortedCategories();
            if (categories != null && !categories.isEmpty()){
                for (int position = 0; position < categories.size(); position++){
                    Setting category = categories.get(position);
                    int categoryId = category.getId();

                    if (database.hasFeeds(categoryId)){
                        List<Article> articles = database.getFeedsByCategory(categoryId);
                        if (articles != null && !articles.isEmpty()){

                            // Categories with an id above 4 get a wrapping outline whose text and
                            // title are the category name. Feeds in other categories sit directly
                            // under body. On import, addOutlineFeed reads the wrapper's title back
                            // as the category.
                            if (categoryId > 4){
                                serializer.startTag(null, "outline");
                                serializer.attribute(null, "text", category.getTitle());
                                serializer.attribute(null, "title", category.getTitle());
                            }

                            for (Article article : articles){
                                serializer.startTag(null, "outline");
                                serializer.attribute(null, "type", "rss");
                                // text and title are written only when the title is non-empty. On
                                // import, addOutlineFeed then falls back to htmlUrl or xmlUrl for
                                // the name.
                                if (!TextUtils.isEmpty(article.getTitle())) {
                                    serializer.attribute(null, "text", article.getTitle());
                                    serializer.attribute(null, "title", article.getTitle());
                                }
                                if (!TextUtils.isEmpty(article.getUrl())){
                                    // The article's url holds the feed address and its site url
                                    // holds the website, as stored for subscribed feeds.
                                    serializer.attribute(null, "xmlUrl", article.getUrl());
                                }
                                if (!TextUtils.isEmpty(article.getSiteUrl())){
                                    serializer.attribute(null, "htmlUrl", article.getSiteUrl());
                                }
                                serializer.endTag(null, "outline");
                            }

                            if (categoryId > 4){
                                serializer.endTag(null, "outline");
                            }
                        }
                    }
                }
            }

            serializer.endTag(null, "body");
            serializer.endTag(null, "opml");
            serializer.endDocument();
            // Flushing pushes the buffered XML into the stream before it is closed. The caller's
            // finally then closes the file descriptor.
            serializer.flush();
            IOUtils.closeQuietly(fileOutputStream);
        }
    }
}

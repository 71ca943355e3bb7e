/*
 * A video search screen: a query arrives from the launching intent or the action-bar search view,
 * and searchVideos bumps searchCount and starts a VideoSearchTask. The task fetches one page of
 * video ids and then their details on a background thread, and handleResult appends them to
 * searchResults, the list behind the adapter. Scrolling near the end starts a load-more task that
 * uses the saved nextPageToken. When enabled, typing starts a thread that fetches suggestion XML
 * and posts the strings back through a Handler. searchQuery, nextPageToken and searchResults are
 * saved in onSaveInstanceState and restored in onViewCreated.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import feed.reader.app.AppSettings;
import feed.reader.app.MyApplication;
import feed.reader.app.adapters.TitleCursorAdapter;
import feed.reader.app.adapters.VideoListAdapter;
import feed.reader.app.listeners.EndlessLinearScrollListener;
import feed.reader.app.listeners.VideoActionListener;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.DateParser;
import feed.reader.app.util.NetworkUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.jumborss.worldnews.R;

import timber.log.Timber;

/**
 * Holds the views found in onCreateView and the search state that the tasks, the scroll listener
 * and the search view callbacks read and write on the main thread.
 */
public class YoutubeSearchFragment extends Fragment {

    /**
     * Set by searchVideos, by the intent or restored state, and by the focus listener, which
     * copies the field's text even when it was not submitted; onLoadMore reads it for the next
     * page.
     */
    private String searchQuery;
    private ProgressBar loadMoreBar;
    private ProgressBar progressBar;
    /**
     * Written only in handleResult from the accepted task's pageToken; onLoadMore fetches another
     * page only while it is non-empty.
     */
    private String nextPageToken;
    /**
     * Built over searchResults, so results appear by changing that list in place and then calling
     * refreshResults.
     */
    private VideoListAdapter resultsAdapter;
    private TitleCursorAdapter suggestionsAdapter;
    private RecyclerView recyclerView;
    private EndlessLinearScrollListener scrollListener;
    private SearchView searchView;
    /**
     * Changed only on the main thread: cleared in onPreExecute and clearSearchResultList, appended
     * to in handleResult.
     */
    private List<YoutubeVideo> searchResults = new ArrayList<>();
    /**
     * Incremented for each fresh search, and every task copies it when constructed. A result is
     * kept only if the count is unchanged, so a load-more started before a new search is dropped
     * as well.
     */
    private int searchCount;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the options-menu callbacks are not called, and they are where
        // searchView gets created.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views found here may be null in later methods, so the show and hide helpers check
        // before use.
        final View contentView = inflater.inflate(R.layout.fragment_youtube_search, container, false);
        this.recyclerView = contentView.findViewById(R.id.recycler_view_list);
        this.progressBar = contentView.findViewById(R.id.progress);
        this.loadMoreBar = contentView.findViewById(R.id.loadMoreBar);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restoring state does not re-run the search; the list, the token and the query come back
        // as they were saved.
        if (savedInstanceState != null) {
            this.nextPageToken = savedInstanceState.getString("next_page_token", "");
            this.searchQuery = (String) savedInstanceState.getCharSequence("search_query");
            try {
                this.searchResults = (List<YoutubeVideo>) savedInstanceState.getSerializable("youtubeList");
            } catch (Exception ignored) {
                //ignored
            }
        } else {
            // On first creation the launching intent may carry a query from a system or voice
            // search action. Here setSearchQuery does nothing while searchView is null, and
            // onPrepareOptionsMenu calls it again once the view exists.
            try {
                assert getActivity() != null;
                Intent intent = getActivity().getIntent();

                if (intent.getAction() != null) {
                    if (("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction()) || Intent.ACTION_SEARCH.equals(intent.getAction()))) {
                        if (intent.hasExtra(SearchManager.QUERY)) {
                            String query = intent.getStringExtra(SearchManager.QUERY);
                            if (!TextUtils.isEmpty(query)) {
                                this.searchQuery = query;
                                setSearchQuery();
                                // The task started here runs onPreExecute at once, before the
                                // adapter below exists; refreshResults skips a null adapter, and
                                // the adapter then wraps the same list object the task fills.
                                searchVideos(this.searchQuery);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                //ignored
            }
        }

        this.resultsAdapter = new VideoListAdapter(getActivity(), this.searchResults);
        VideoActionListener listener = new VideoActionListener() {
            @Override
            public void onPlayVideo(String videoId) {
                // The player choice is stored as a string preference and is parsed to an int on
                // each play.
                int playerOption = Integer.parseInt(AppPreferences.getYoutubePlayerOptions(getActivity()));
                AppUtils.playYoutubeVideo(getActivity(), videoId, playerOption);
            }

            @Override
            public void onShareVideo(String videoId, String title, String thumbUrl) {
                final String videoUrl = String.format("https://youtu.be/%s", videoId);
                final Bundle bundle = AppUtils.buildShareBundle(title, videoUrl, thumbUrl, videoUrl, getString(R.string.scheme_my_app));
                AppUtils.showShareDialog(getActivity(), getFragmentManager(), bundle);
            }
        };
        this.resultsAdapter.setListener(listener);
        setupRecyclerView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onViewCreated.
        outState.putString("next_page_token", this.nextPageToken);
        outState.putCharSequence("search_query", this.searchQuery);
        // If the cast fails, the exception is swallowed and the list is simply not saved.
        try {
            outState.putSerializable("youtubeList", (Serializable) this.searchResults);
        } catch (Exception ignored){
            //ignored
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            // A failed inflation is only logged; onPrepareOptionsMenu then finds no search item
            // and skips all search view setup.
            inflater.inflate(R.menu.menu_youtube_search, menu);
        } catch (Exception e) {
            Timber.d("onCreateOptionsMenu() error= %s", e.getMessage());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs every time the menu is prepared. Each run expands the item again and installs new
        // listeners and a new suggestions adapter.
        MenuItem searchItem = menu.findItem(R.id.action_search);

        if (searchItem != null){
            // Expanding at once shows the search field without a tap.
            searchItem.expandActionView();
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the field is handled as leaving the screen; returning false tells
                    // the menu item not to collapse itself.
                    assert getActivity() != null;
                    getActivity().onBackPressed();
                    return false;
                }
            });

            this.searchView = (SearchView) searchItem.getActionView();

            if (this.searchView != null) {
                // Gives a hint of the form "<search> - <service name>" from two string resources.
                String queryHint = getString(R.string.search) + " - " + getString(R.string.youtube_api_service);
                this.searchView.setQueryHint(queryHint);
                this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        try {
                            // Trimming turns "  cats " into "cats", and a query that is empty
                            // after trimming is ignored by searchVideos.
                            searchVideos(query.trim());
                        } catch (Exception e) {
                            Timber.d("onQueryTextSubmit() error= %s", e.getMessage());
                        }
                        clearSearchFocus();
                        // Returning false lets the SearchView carry out its default submit
                        // handling as well.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        try {
                            // Each change of text starts its own suggestion thread, and none is
                            // cancelled, so whichever request finishes last sets the list.
                            if (AppSettings.isSearchSuggestionsEnabled() && AppPreferences.isYoutubeTermsAccepted(getActivity())) {
                                fetchSuggestions(newText.trim());
                            }
                        } catch (Exception e) {
                            Timber.d("onQueryTextChange() error= %s", e.getMessage());
                        }
                        // Returning true marks the text change as handled by this listener.
                        return true;
                    }
                });

                this.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        try {
                            // Runs on both gaining and losing focus, so clearSearchFocus also
                            // rewrites searchQuery from the field's text.
                            searchQuery = searchView.getQuery().toString();
                        } catch (Exception e) {
                            Timber.d("onFocusChange() error= %s", e.getMessage());
                        }

                        if (hasFocus) {
                            // Gaining focus empties the list but leaves nextPageToken as it was.
                            clearSearchResultList();
                        }
                    }
                });

                // SuggestionsUpdater reads this field when it runs, so suggestions go to the
                // adapter installed by the latest prepare.
                this.suggestionsAdapter = new TitleCursorAdapter(getActivity());
                this.searchView.setSuggestionsAdapter(suggestionsAdapter);
                this.searchView.setOnSuggestionListener(new SuggestionClickListener(searchView));
                // Puts a restored or intent-supplied query into the newly created view.
                setSearchQuery();
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the scroll listener each time the fragment resumes, removing the previous one
        // first.
        setRecyclerViewOnScrollListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A running task is not stopped here; its handleResult still applies results while the
        // fragment stays added.
        hideLoadMoreBar();
    }

    public void setSearchQuery(){
        try {
            // Passing false only fills in the text without firing onQueryTextSubmit. Clearing
            // focus afterwards fires the focus listener with hasFocus false.
            if (!TextUtils.isEmpty(this.searchQuery) && this.searchView != null) {
                this.searchView.setQuery(this.searchQuery, false);
                clearSearchFocus();
            }
        } catch (Exception e) {
            Timber.d("setSearchQuery() error= %s", e.getMessage());
        }
    }

    /**
     * Null or empty queries do nothing. When the terms are not accepted, the query is stored and
     * the legal dialog is shown, but no search starts from here.
     */
    public void searchVideos(String query) {
        if (!TextUtils.isEmpty(query)) {
            this.searchQuery = query;
            if (!AppPreferences.isYoutubeTermsAccepted(getActivity())) {
                LegalDocsFragment.newInstance(false).show(getFragmentManager(), "legalDocsFragment");
            } else {
                // Each submit starts a new task; earlier tasks are not cancelled, but their results
                // are dropped once a newer search has started.
                searchCount++;
                new VideoSearchTask(false).execute(query);
            }
        }
    }

    public void clearSearchFocus() {
        try {
            if (this.searchView != null) {
                this.searchView.clearFocus();
            }
        } catch (Exception e) {
            Timber.d("clearSearchFocus() error= %s", e.getMessage());
        }
    }

    /**
     * Clears the list in place so the adapter keeps the same list object, then notifies it.
     */
    public void clearSearchResultList() {
        try {
            if (!this.searchResults.isEmpty()) {
                this.searchResults.clear();
            }
            refreshResults();
        } catch (Exception e) {
            Timber.d("clearSearchResultList() error= %s", e.getMessage());
        }
    }

    /**
     * An inner class that reads and writes the fragment's fields. AsyncTask.execute runs tasks one
     * at a time on the platform's serial executor, so a new search waits for any task already
     * running.
     */
    @SuppressLint("StaticFieldLeak")
    private class VideoSearchTask extends AsyncTask<String, Void, String> {

        /**
         * Chooses which progress bar is shown and whether the request uses the saved page token.
         */
        private boolean loadMore;
        /**
         * Field initializers run at construction, so this is the count when the task was created,
         * after searchVideos has incremented it.
         */
        private final int search = searchCount;
        /**
         * Filled on the background thread and read in handleResult; AsyncTask publishes background
         * writes to onPostExecute.
         */
        private final List<YoutubeVideo> videos = new ArrayList<>();
        /**
         * Starts as the fragment's token for a load-more and as "" for a fresh search.
         * parseSearchResponse updates it, and handleResult copies it back.
         */
        private String pageToken;

        VideoSearchTask(boolean loadMore) {
            this.loadMore = loadMore;
            this.pageToken = loadMore ? nextPageToken : "";
        }

        @Override
        protected void onPreExecute() {
            // A load-more keeps the current list and only shows the small bar at the end.
            if (loadMore) {
                showLoadMoreBar();
            } else {
                // A fresh search empties the list before the request, so the list is empty even
                // when the request fails; a load-more of the previous search is dropped.
                searchResults.clear();
                hideLoadMoreBar();
                showProgressBar();
            }
        }

        /**
         * Runs off the main thread and fills the task's own videos and pageToken, which
         * handleResult hands to the list on the main thread. It always returns null, so
         * onPostExecute only receives null. Any failure is logged and swallowed; the caller never
         * sees an error, only an unchanged or shorter list.
         */
        @Override
        protected String doInBackground(String... queries) {
            try {
                final String query = queries[0];
                // For a load-more with no token, endPoint stays "" and HttpUrl.get throws in
                // parseSearchResponse. The exception is caught below, so nothing is fetched.
                String endPoint = "";
                if (loadMore) {
                    if (!TextUtils.isEmpty(pageToken)) {
                        endPoint = AppUtils.buildSearchUrl(query, pageToken, true);
                    }
                } else {
                    endPoint = AppUtils.buildSearchUrl(query, "", false);
                }
                parseSearchResponse(endPoint);
            } catch (Exception e) {
                Timber.d("doInBackground(): error= %s", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            handleResult(s);
        }

        protected void handleResult(String s) {
            // isAdded() guards against the fragment being detached when the task finishes, and the
            // count against a newer search. The bars and the list are then left untouched.
            if (isAdded() && search == searchCount) {
                // Only appends, because a fresh search already emptied the list in onPreExecute.
                searchResults.addAll(videos);
                // If a fresh search fails, the token becomes "", which stops load-more. If a
                // load-more fails, the old token is kept, so the next scroll asks for the same
                // page again.
                nextPageToken = pageToken;
                if (loadMore) {
                    // Both hide helpers call refreshResults, which is how the appended videos
                    // reach the screen.
                    hideLoadMoreBar();
                } else {
                    hideProgressBar();
                    // A fresh search gets a new scroll listener so paging starts over for the new
                    // list.
                    setRecyclerViewOnScrollListener();
                }
            }
        }

        private void parseSearchResponse(String endPoint) {
            final OkHttpClient httpClient = MyApplication.getInstance().getHttpClient();
            // Built outside the try, so an invalid URL throws to doInBackground's catch instead of
            // the one below.
            final Request request = new Request.Builder().url(HttpUrl.get(endPoint)).build();
            Response response = null;

            try {
                response = NetworkUtils.buildHttpClient(httpClient, false, 10, 10).newCall(request).execute();
                if (response.isSuccessful()) {
                    // The body is read once as a string here; the finally block closes it.
                    final JSONObject responseObject = new JSONObject(response.body().string());

                    String returnedPageToken = "";

                    // If nextPageToken is absent, a load-more pass clears the token, and onLoadMore
                    // then stops firing requests. A fresh search starts with no token, so it
                    // stays empty in that case.
                    if (!responseObject.isNull("nextPageToken")) {
                        returnedPageToken = responseObject.getString("nextPageToken").trim();
                    } else{
                        if (loadMore){
                            pageToken = "";
                        }
                    }

                    // The token is overwritten only by a non-empty returned token. On a fresh
                    // search it is always replaced; on load-more the equality check only skips an
                    // identical assignment.
                    if (!TextUtils.isEmpty(returnedPageToken)) {
                        if (loadMore) {
                            if (!pageToken.equals(returnedPageToken)){
                                pageToken = returnedPageToken;
                            }
                        } else {
                            pageToken = returnedPageToken;
                        }
                    }

                    List<String> videoIds = new ArrayList<>();
                    // pageToken is already updated before this line, so a response without items
                    // throws here and still moves the token forward.
                    final JSONArray items = responseObject.getJSONArray("items");

                    // Each entry is parsed on its own, so an entry whose id lacks videoId is
                    // logged and skipped while the rest are kept.
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONObject videoEntry = items.getJSONObject(i);
                            JSONObject id = videoEntry.getJSONObject("id");
                            String videoId = id.getString("videoId");
                            videoIds.add(videoId);
                        } catch (Exception e) {
                            Timber.d("onResponse(1): error= %s", e.getMessage());
                        }
                    }

                    // The details request is skipped when no ids were found, so an empty page adds
                    // nothing to the results.
                    if (!videoIds.isEmpty()) {
                        // One details request covers the whole page; ids ["a","b"] are joined as
                        // "a,b".
                        loadVideoDetails(videoIds);
                    }
                }
            } catch (Exception ignored) {
                //ignored
            } finally {
                if (response != null) {
                    try {
                        response.body().close();
                    } catch (Exception ignored) {
                        //ignored
                    }
                }
            }
        }

        private void loadVideoDetails(List<String> videoIds) {
            final OkHttpClient httpClient = MyApplication.getInstance().getHttpClient();
            String joined = TextUtils.join(",", videoIds);
            final String endPoint = AppUtils.buildVideoDetailsUrl(joined);

            final Request request = new Request.Builder().url(HttpUrl.get(endPoint)).build();
            Response response = null;
            try {
                response = NetworkUtils.buildHttpClient(httpClient, false, 10, 10).newCall(request).execute();
                if (response.isSuccessful()) {
                    // Created once per response and reused for every item's view count.
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    final JSONObject responseObject = new JSONObject(response.body().string());
                    final JSONArray detailsItem = responseObject.getJSONArray("items");
                    for (int i = 0; i < detailsItem.length(); i++) {
                        try {
                            String date;
                            String videoId;
                            String title;
                            String duration = "";
                            String viewCount;
                            String channel = "";
                            JSONObject videoObject = detailsItem.getJSONObject(i);

                            // id, title, publishedAt, contentDetails, statistics and viewCount are
                            // required. A missing one throws, and the per-item catch drops only
                            // that video.
                            videoId = videoObject.getString("id");

                            JSONObject snippetObject = videoObject.getJSONObject("snippet");
                            title = snippetObject.getString("title");
                            date = snippetObject.getString("publishedAt");

                            JSONObject contentObject = videoObject.getJSONObject("contentDetails");

                            JSONObject statisticsObject = videoObject.getJSONObject("statistics");


                            viewCount = statisticsObject.getString("viewCount");
                            String thumbnailUrl = AppUtils.getThumbnailUrl(snippetObject, videoId);

                            // Both the raw publishedAt string and its parsed milliseconds are kept
                            // in the video.
                            long millis = DateParser.parse(date, true);

                            // channelTitle and duration are optional and stay "" when absent or
                            // null.
                            if (!snippetObject.isNull("channelTitle")) {
                                channel = snippetObject.getString("channelTitle");
                            }
                            if (!contentObject.isNull("duration")) {
                                duration = contentObject.getString("duration");
                                if (!TextUtils.isEmpty(duration)) {
                                    duration = DateParser.formatDuration(duration);
                                    // The formatted duration is split on colons. If its first part
                                    // begins with "0", one character is cut, so a formatted
                                    // "05:30" would become "5:30".
                                    String[] split = TextUtils.split(duration, "\\:");
                                    if (split[0].startsWith("0")) {
                                        duration = duration.substring(1);
                                    }
                                }
                            }

                            if (!TextUtils.isEmpty(viewCount)) {
                                try {
                                    // If formatting fails, the raw count string from the response
                                    // is kept.
                                    viewCount = AppUtils.formatCount(formatter, viewCount);
                                } catch (Exception e) {
                                    Timber.d("onResponse(1) error= %s", e.getMessage());
                                }
                            }

                            try {
                                // Videos are added in the order the details response lists them.
                                videos.add(new YoutubeVideo(videoId, title, date, millis, channel, duration, viewCount, thumbnailUrl));
                            } catch (Exception e){
                                Timber.d("onResponse(2): error= %s", e.getMessage());
                            }
                        } catch (Exception e) {
                            Timber.d("onResponse(2): error= %s", e.getMessage());
                        }
                    }
                }
            } catch (Exception ignored){
                //ignored
            } finally {
                if (response != null) {
                    try {
                        response.body().close();
                    } catch (Exception ignored) {
                        //ignored
                    }
                }
            }
        }
    }

    private void setupRecyclerView() {
        // Called once per view creation. The scroll listener set at the end is replaced again in
        // onResume and after each fresh search.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setVerticalScrollBarEnabled(true);
        this.recyclerView.setAdapter(this.resultsAdapter);
        setRecyclerViewOnScrollListener();
    }

    public void showProgressBar() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (this.progressBar != null) {
            // INVISIBLE keeps the spinner's layout space, while the load-more bar below uses GONE
            // and gives its space back.
            this.progressBar.setVisibility(View.INVISIBLE);
        }
        // Hiding also refreshes the list, and handleResult relies on this after it appends
        // results.
        refreshResults();
    }

    private void showLoadMoreBar() {
        if (this.loadMoreBar != null) {
            this.loadMoreBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadMoreBar() {
        if (this.loadMoreBar != null) {
            this.loadMoreBar.setVisibility(View.GONE);
        }
        refreshResults();
    }

    public void refreshResults() {
        try {
            // Skips notifying once the fragment is detached, for example when a background result
            // arrives late.
            if (!isAdded()) {
                return;
            }
            if (this.resultsAdapter != null) {
                resultsAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Timber.d("notifyDataSetChanged() error= %s", e.getMessage());
        }
    }

    public void setRecyclerViewOnScrollListener() {
        try {
            if (this.recyclerView != null) {
                if (this.recyclerView.getLayoutManager() != null) {
                    try {
                        // Removing the old listener keeps only one attached, so one scroll does
                        // not start two load-more tasks.
                        this.recyclerView.removeOnScrollListener(this.scrollListener);
                    } catch (Exception e) {
                        Timber.d("setRecyclerViewOnScrollListener(0) error= %s", e.getMessage());
                    }

                    // The cast needs the LinearLayoutManager that setupRecyclerView installs.
                    final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
                    this.scrollListener = new EndlessLinearScrollListener(linearLayoutManager) {
                        @Override
                        public void onLoadMore(int page, int totalItemsCount) {
                            try {
                                // Starts a page only with a query and a non-empty token, and
                                // ignores page and totalItemsCount. searchCount is not
                                // incremented, so the result is kept unless a fresh search starts
                                // meanwhile.
                                if (!TextUtils.isEmpty(searchQuery)) {
                                    if (!TextUtils.isEmpty(nextPageToken)) {
                                        new VideoSearchTask(true).execute(searchQuery);
                                    }
                                }
                            } catch (Exception e) {
                                Timber.d("onLoadMore() error= %s", e.getMessage());
                            }

                        }
                    };
                    this.recyclerView.addOnScrollListener(this.scrollListener);
                }
            }
        } catch (Exception e) {
            Timber.d("setRecyclerViewOnScrollListener() error= %s", e.getMessage());
        }
    }

    /**
     * Text that is empty after trimming starts no request; any other text starts a new thread.
     */
    private void fetchSuggestions(String query) {
        if (!TextUtils.isEmpty(query)) {
            new Thread(new SuggestionSearchRunnable(query)).start();
        }
    }

    private class SuggestionSearchRunnable implements Runnable {

        /**
         * newBuilder below derives a client with 2-second timeouts for each request and leaves
         * this shared client unchanged.
         */
        final OkHttpClient client = MyApplication.getInstance().getHttpClient();
        /**
         * The no-argument Handler binds to the looper of the thread that builds the runnable. That
         * is the main thread in onQueryTextChange, so the updates are posted there.
         */
        final Handler handler = new Handler();
        private final String query;

        private SuggestionSearchRunnable(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            try {
                ArrayList<String> list = new ArrayList<>();
                // Builds "<base>/complete/search?ds=yt&client=toolbar&q=<query>";
                // appendQueryParameter encodes the query, so "red cat" is sent as "red%20cat".
                Uri.Builder builder = Uri.parse(AppSettings.getSuggestionsUrl()).buildUpon();
                Uri uri = builder
                        .appendPath("complete")
                        .appendPath("search")
                        .appendQueryParameter("ds", "yt")
                        .appendQueryParameter("client", "toolbar")
                        .appendQueryParameter("q", query)
                        .build();


                Request request = new Request.Builder().url(HttpUrl.get(uri.toString())).build();
                Response response = client.newBuilder().
                        connectTimeout(2, TimeUnit.SECONDS).
                        readTimeout(2, TimeUnit.SECONDS).
                        build().newCall(request).execute();
                if (response.isSuccessful()) {
                    final String jsoupString = response.body().string();
                    // The body is read as XML. Each toplevel/CompleteSuggestion element adds the
                    // data attribute of its suggestion child, and attr gives "" when that
                    // attribute is absent.
                    final Document document = Jsoup.parse(jsoupString, "", Parser.xmlParser());
                    Elements toplevels = document.select("toplevel").select("CompleteSuggestion");

                    for (Element element : toplevels) {
                        String suggestion = element.select("suggestion").attr("data");
                        list.add(suggestion);
                    }

                    // Posted only for a successful response; otherwise the suggestions already
                    // shown are left as they are.
                    handler.post(new SuggestionsUpdater(list));
                }
                response.close();
            } catch (Exception e) {
                Timber.d("SuggestionSearchRunnable error= %s", e.getMessage());
            }
        }
    }

    /**
     * Runs on the main thread through the Handler and replaces the adapter's suggestions with one
     * fetched list.
     */
    private class SuggestionsUpdater implements Runnable {

        private ArrayList<String> list;

        private SuggestionsUpdater(ArrayList<String> list) {
            this.list = list;
        }

        @Override
        public void run() {
            suggestionsAdapter.setSuggestions(this.list);
        }
    }

    /**
     * Both callbacks put the chosen suggestion into the field with submit true, which fires
     * onQueryTextSubmit and then searchVideos. Returning false does not suppress the SearchView's
     * own default handling.
     */
    private class SuggestionClickListener implements SearchView.OnSuggestionListener {

        private SearchView searchView;

        private SuggestionClickListener(SearchView searchView) {
            this.searchView = searchView;
        }

        @Override
        public boolean onSuggestionSelect(int position) {
            String suggestion = suggestionsAdapter.getSuggestion(position);
            if (!TextUtils.isEmpty(suggestion)) {
                this.searchView.setQuery(suggestion, true);
            }
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            String suggestion = suggestionsAdapter.getSuggestion(position);
            if (!TextUtils.isEmpty(suggestion)) {
                this.searchView.setQuery(suggestion, true);
            }
            return false;
        }
    }
}

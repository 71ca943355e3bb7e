/*
 * Lets the user search YouTube channels or playlists and shows the results, or suggested entries,
 * in a grid. On a fresh start it does one of two things. If a VIEW intent carries a channel or
 * playlist id, it fills the search box and runs a search. Otherwise it loads bundled suggestions
 * for the country code or locale index in its arguments through YoutubeTypeLoader. A search runs
 * in YoutubeSearchTask, which fetches one search page, then one details request for all ids found,
 * and it pages on when the endless scroll listener asks for more. Both tasks fill their own found
 * list off the main thread and copy it into youtubeTypes, which backs the adapter, only in
 * onPostExecute, and only while the fragment is added and searchCount still equals the value the
 * task captured.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import feed.reader.app.AppSettings;
import feed.reader.app.MyApplication;
import feed.reader.app.adapters.ExploreChannelsAdapter;
import feed.reader.app.listeners.EndlessGridScrollListener;
import feed.reader.app.listeners.ExploreChannelListener;
import feed.reader.app.models.Source;
import feed.reader.app.ui.ExploreActivity;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkUtils;
import feed.reader.app.views.GridSpacingDecoration;

import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jumborss.worldnews.R;

import timber.log.Timber;

public class YoutubeExploreFragment extends Fragment {

    /**
     * Trimmed query, set by performSearch and by the focus listener and saved across recreation.
     * The search task reads it to build URLs, and onLoadMore needs it non-empty before it pages.
     */
    private String searchQuery;
    private TextInputEditText searchEditText;
    private RecyclerView recyclerView;
    /**
     * progressBar covers a new search or a suggestion load, and loadMoreBar shows while a further
     * page loads.
     */
    private ProgressBar progressBar, loadMoreBar;
    private ExploreChannelsAdapter adapter;
    /**
     * Kept so onConfigurationChanged can remove the current decoration before applyLayoutManager
     * adds another; without that, the spacings would stack on each rotation.
     */
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * Kept so attachScrollListener can remove the previous instance before adding a new one.
     */
    private EndlessGridScrollListener scrollListener;
    /**
     * Token for the next search page. Null or empty means there is no further page, so onLoadMore
     * starts no task.
     */
    private String nextPageToken;
    /**
     * Host activity cast in onAttach. It stays null if the host does not implement
     * ExploreChannelListener, and is handed to the adapter either way.
     */
    private ExploreChannelListener activityListener;
    /**
     * Registered in onAttach and unregistered in onDetach, so it reacts only between those two
     * calls.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            String[] refreshEvents = {"global_refresh"};
            // indexOf gives -1 for every other key, including a null key.
            boolean requireRefresh = Arrays.asList(refreshEvents).indexOf(key) != -1;
            // Only the "global_refresh" key triggers a refresh, and only when isAdded() is true and isDetached()
            // and isRemoving() are false.
            if (isAdded() && !isDetached() && !isRemoving() && (requireRefresh)) {
                refreshList();
            }
        }
    };
    /**
     * List handed to ExploreChannelsAdapter in onViewCreated. After that it is changed only in
     * place (clear, addAll), with a notify following, and it is reassigned only when state is
     * restored, before the adapter is built.
     */
    private List<Source> youtubeTypes = new ArrayList<>();
    /**
     * true searches channels and false searches playlists. It is set by the tune dialog (option 0
     * is channel) and forced false by a playlist-scheme intent. The URL builders and the id key
     * read from the search response both depend on it.
     */
    private boolean isChannelSearch = true;
    /**
     * Generation counter. Each task captures it at construction and performSearch increments it
     * before a new search. A task whose captured value no longer matches, because a search started
     * after it, leaves the list alone.
     */
    private int searchCount;

    /**
     * A non-empty country_code argument makes onViewCreated load that country's bundled YouTube
     * list and ignore localePosition.
     */
    public static YoutubeExploreFragment newInstanceForCountry(String countryCode) {
        YoutubeExploreFragment fragment = new YoutubeExploreFragment();
        Bundle args = new Bundle();
        args.putString("country_code", countryCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * localePosition indexes the locales array of the suggestions asset. It is used only when no
     * country code is set, and -1 or an absent value loads nothing.
     */
    public static YoutubeExploreFragment newInstanceForLocale(int position) {
        YoutubeExploreFragment fragment = new YoutubeExploreFragment();
        Bundle args = new Bundle();
        args.putInt("localePosition", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A host that does not implement ExploreChannelListener makes the cast throw; the exception is
     * logged and activityListener stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppPreferences.registerPreferenceChangeListener(getActivity(), preferenceListener);
        try {
            activityListener = (ExploreChannelListener) context;
        } catch (Exception e) {
            Timber.d("onAttach() error= %s", e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onAttach, so the listener does not outlive the
        // attachment.
        AppPreferences.unregisterPreferenceChangeListener(getActivity(), preferenceListener);
        super.onDetach();
    }

    /**
     * Inflates the layout, keeps the views, and wires four inputs: the keyboard search action,
     * focus changes, the type dialog and the search button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explore_youtube, container, false);
        searchEditText = view.findViewById(R.id.editTextQuery);
        recyclerView = view.findViewById(R.id.recycler_view_list);
        progressBar = view.findViewById(R.id.progress);
        loadMoreBar = view.findViewById(R.id.loadMoreBar);

        //search keyboard listener
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed; other actions return false so the
                // default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        //search focus listener
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                try {
                    //query text
                    searchQuery = searchEditText.getText().toString().trim();
                } catch (Exception e) {
                    Timber.d("onFocusChange() error= %s", e.getMessage());
                }
                //clear previous search results
                if (hasFocus) {
                    // Results are cleared only on gaining focus; losing focus just records the
                    // current text as searchQuery.
                    clearSearchResults();
                }
            }
        });

        //channels tune button listener
        view.findViewById(R.id.btnTune).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    // Item 0 is preselected when searching channels and item 1 for playlists,
                    // matching how the option is read back below.
                    alertDialog.setSingleChoiceItems(getResources().getStringArray(R.array.youtube_type), (isChannelSearch ? 0 : 1), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int option) {
                            // Any option other than 0 selects playlist search. The choice applies
                            // to the next search and leaves the current results as they are.
                            isChannelSearch = (option == 0);
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setNegativeButton(R.string.cancel, null);
                    alertDialog.show();
                }
            }
        });

        //search button listener
        view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSearch();
            }
        });

        return view;
    }

    /**
     * Restores saved state, or on a fresh start begins a search or a suggestion load. In every
     * case it then builds the adapter over youtubeTypes and sets up the grid.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //restore state if possible
        if (savedInstanceState != null) {
            // Saved values take priority over the intent and the arguments, so a recreated
            // fragment neither repeats the search nor reloads suggestions.
            nextPageToken = savedInstanceState.getString("next_page_token", "");
            searchQuery = (String) savedInstanceState.getCharSequence("search_query");
            isChannelSearch = savedInstanceState.getBoolean("is_channel_search", true);
            try {
                // An exception here is swallowed and leaves the list from field initialisation in
                // place.
                youtubeTypes = (List<Source>) savedInstanceState.getSerializable("youtubeTypeList");
            } catch (Exception ignored) {
            }
        } else {
            //load suggestions
            try {
                //handle intent
                assert getActivity() != null;
                Intent intent = getActivity().getIntent();
                // A VIEW intent whose data starts with the channel or playlist scheme fills the
                // search box and runs a search; any other intent falls through to the arguments.
                if (intent.getAction() != null &&
                        intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
                    if (!TextUtils.isEmpty(intent.getDataString())) {
                        String idValue = intent.getDataString();
                        if (idValue.startsWith(getString(R.string.scheme_channel)) || idValue.startsWith(getString(R.string.scheme_playlist))) {
                            // Example: data made of the channel scheme string, then ://, then abc
                            // leaves idValue as abc. Data that starts with a scheme but lacks ://
                            // is searched unchanged.
                            if (idValue.startsWith(getString(R.string.scheme_channel) + "://")) {
                                idValue = intent.getDataString().replace(getString(R.string.scheme_channel) + "://", "");
                            } else if (idValue.startsWith(getString(R.string.scheme_playlist) + "://")) {
                                idValue = intent.getDataString().replace(getString(R.string.scheme_playlist) + "://", "");
                                // A playlist link switches to playlist search before performSearch
                                // builds its URL.
                                isChannelSearch = false;
                            }

                            //now, select channel tab
                            ((ExploreActivity) getActivity()).selectTab(1);

                            //set search
                            searchEditText.setText(idValue);
                            // Runs before the adapter is created at the end of this method;
                            // notifyAdapterChanged checks for a null adapter, so the clears done
                            // here do not fail.
                            performSearch();
                        }
                    }
                } else {
                    if (getArguments() != null) {
                        String countryCode = getArguments().getString("country_code", null);
                        int localePosition = getArguments().getInt("localePosition", -1);
                        // The country code wins; the locale position is consulted only when the
                        // code is null or empty.
                        if (!TextUtils.isEmpty(countryCode)) {
                            //load youtube by country
                            new YoutubeTypeLoader(getActivity(), true).execute(countryCode);
                        } else {
                            if (localePosition > -1) {
                                //load youtube by locale
                                new YoutubeTypeLoader(getActivity(), false).execute(String.valueOf(localePosition));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Timber.d("onViewCreated() error= %s", e.getMessage());
            }
        }

        //initialize explore adapter with results/suggestions
        adapter = new ExploreChannelsAdapter(getActivity(), youtubeTypes);
        adapter.setListener(activityListener);
        setupList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //save state
        outState.putString("next_page_token", nextPageToken);
        outState.putCharSequence("search_query", searchQuery);
        outState.putBoolean("is_channel_search", isChannelSearch);
        try {
            // Written last, so an exception here cannot stop the three values above from being
            // saved.
            outState.putSerializable("youtubeTypeList", (Serializable) youtubeTypes);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the grid, because the column count resource may differ in the new configuration,
     * and keeps the scroll position.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            //apply situation-appropriate layout manager
            int firstVisiblePosition = 0;
            if (recyclerView.getLayoutManager() != null) {
                // Takes the first fully visible item as the position to return to after the layout
                // manager is replaced.
                firstVisiblePosition = ((GridLayoutManager) recyclerView.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition();
            }
            // The old decoration has to go first, since applyLayoutManager adds a new one on every
            // call.
            recyclerView.removeItemDecoration(itemDecoration);
            applyLayoutManager();
            recyclerView.scrollToPosition(firstVisiblePosition);
        } catch (Exception e) {
            Timber.d("onConfigurationChanged() error= %s", e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreates the paging listener each time the fragment resumes.
        attachScrollListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the bar is hidden. A load-more task still running keeps going and appends in
        // onPostExecute if the fragment is still added.
        hideLoadMore();
    }

    //--------------------------------------------------------------------------------
    // SETUP METHODS
    //--------------------------------------------------------------------------------
    private void setupList() {
        applyLayoutManager();
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Must follow the layout manager setup, because attachScrollListener returns early when
        // there is none.
        attachScrollListener();
    }

    /**
     * Column count and spacing both come from resources, so they follow the current configuration.
     * Callers must remove the previous itemDecoration before calling this.
     */
    private void applyLayoutManager() {
        final RecyclerView.LayoutManager lm = createLayoutManager(getResources());
        itemDecoration = createItemDecoration(getResources());
        recyclerView.setLayoutManager(lm);
        recyclerView.addItemDecoration(itemDecoration);
    }

    private RecyclerView.LayoutManager createLayoutManager(Resources res) {
        // The same resource drives createItemDecoration, so the grid and its spacing agree on the
        // column count.
        int numColumns = res.getInteger(R.integer.num_explore_columns);
        return new GridLayoutManager(getActivity(), numColumns);
    }

    /**
     * Uses the column count of createLayoutManager, so the decoration's spacing matches the grid.
     */
    private GridSpacingDecoration createItemDecoration(Resources res) {
        final int numColumns = res.getInteger(R.integer.num_explore_columns);
        final int itemSpacing = res.getDimensionPixelSize(R.dimen.explore_card_side_padding);
        final int padding = res.getDimensionPixelSize(R.dimen.explore_item_card_top_bottom_padding);
        return new GridSpacingDecoration(numColumns, itemSpacing, padding, true);
    }

    /**
     * The old listener is removed before a new one is added. Calling this again after every load,
     * or from onResume(), therefore never stacks duplicate listeners.
     */
    private void attachScrollListener() {
        try {
            // Returns when called before setupList has created the view's layout manager.
            if (recyclerView == null || recyclerView.getLayoutManager() == null) {
                return;
            }
            try {
                // On the first call scrollListener is still null. Any error here is logged and the
                // new listener is added anyway.
                recyclerView.removeOnScrollListener(scrollListener);
            } catch (Exception e) {
                Timber.d("setRecyclerViewOnScrollListener(0) error= %s", e.getMessage());
            }
            //EndlessRecyclerview scroll listener
            final GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            scrollListener = new EndlessGridScrollListener(glm) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    //scroll down listener
                    try {
                        // Needs both a query and a page token. An empty token means the last page
                        // was reached, so scrolling further requests nothing.
                        if (!TextUtils.isEmpty(searchQuery) &&
                                !TextUtils.isEmpty(nextPageToken)) {
                            // true makes the task page from nextPageToken and append rather than
                            // replace. searchCount is not incremented, so a newer search still
                            // discards this page.
                            new YoutubeSearchTask(true).execute();
                        }
                    } catch (Exception e) {
                        Timber.d("onLoadMore() error= %s", e.getMessage());
                    }
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
        } catch (Exception e) {
            Timber.d("setRecyclerViewOnScrollListener() error= %s", e.getMessage());
        }
    }

    /**
     * Used by performSearch. Losing focus runs the focus listener with hasFocus false, which does
     * not clear anything, so the results are cleared here explicitly.
     */
    private void clearSearchFocus() {
        try {
            if (searchEditText != null) {
                searchEditText.clearFocus();
            }
            clearSearchResults();
        } catch (Exception e) {
            Timber.d("clearSearchFocus() error= %s", e.getMessage());
        }
    }

    /**
     * Empties the shared list and notifies. When the adapter does not exist yet, only the list is
     * emptied.
     */
    private void clearSearchResults() {
        try {
            //clear suggestion list
            if (!youtubeTypes.isEmpty()) {
                youtubeTypes.clear();
            }
            notifyAdapterChanged();
        } catch (Exception e) {
            Timber.d("clearSearchResultList() error= %s", e.getMessage());
        }
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also notifies the adapter, because both tasks call it right after filling youtubeTypes.
     */
    private void hideProgress() {
        if (progressBar != null) {
            // INVISIBLE keeps the bar's layout space, while loadMoreBar is set to GONE.
            progressBar.setVisibility(View.INVISIBLE);
        }
        notifyAdapterChanged();
    }

    private void showLoadMore() {
        if (loadMoreBar != null) {
            loadMoreBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The notify here is what shows a load-more task's appended rows.
     */
    private void hideLoadMore() {
        if (loadMoreBar != null) {
            loadMoreBar.setVisibility(View.GONE);
        }
        notifyAdapterChanged();
    }

    private void notifyAdapterChanged() {
        try {
            //notify data changed
            if (!isAdded()) {
                return;
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Timber.d("notifyDataSetChanged() error= %s", e.getMessage());
        }
    }

    /**
     * Called from the preference listener. It only rebinds existing rows and does nothing while
     * the list is empty.
     */
    private void refreshList() {
        try {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                if (recyclerView.getAdapter().getItemCount() > 0) {
                    recyclerView.setVerticalScrollBarEnabled(true);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            Timber.d("refreshList() error= %s", e.getMessage());
        }
    }

    //--------------------------------------------------------------------------------
    // PUBLIC METHODS
    //--------------------------------------------------------------------------------
    public void scrollToTop() {
        try {
            if (recyclerView != null) {
                recyclerView.scrollToPosition(0);
            }
        } catch (Exception e) {
            Timber.d("scrollToTop() error= %s", e.getMessage());
        }
    }

    //--------------------------------------------------------------------------------
    // ASYNC TASK METHODS
    //--------------------------------------------------------------------------------
    private void performSearch() {
        // ensure that we have network connection
        if (!NetworkUtils.isConnected(getActivity())) {
            return;
        }

        if (searchEditText == null) {
            return;
        }

        //clear focus from search view
        clearSearchFocus();

        //check if we have search query
        String query = searchEditText.getText().toString().trim();
        if (TextUtils.isEmpty(query)) {
            return;
        }

        //save the query
        searchQuery = query;

        //hide keyboard
       AppUtils.hideKeyboard(searchEditText, getActivity());

        //first, display terms and conditions dialog
        if (!AppPreferences.isYoutubeTermsAccepted(getActivity())) {
            try {
                LegalDocsFragment.newInstance(false).show(getFragmentManager(), "legalDocsFragment");
            } catch (Exception ignored) {
            }
        } else {
            //now, execute data search; the results of earlier tasks are dropped
            searchCount++;
            new YoutubeSearchTask(false).execute();
        }
    }

    /**
     * Searches in the background and fills its own found list, which onPostExecute copies into
     * youtubeTypes. pageToken starts as nextPageToken for a load-more or empty for a new search,
     * is updated from the response, and becomes nextPageToken only when the task's results are
     * accepted.
     */
    @SuppressLint("StaticFieldLeak")
    private class YoutubeSearchTask extends AsyncTask<String, Void, String> {
        private boolean loadMore;
        /**
         * Captured on the main thread at construction, which happens before execute.
         */
        private final int search = searchCount;
        /**
         * Filled only by doInBackground and read in onPostExecute, which AsyncTask runs in
         * sequence.
         */
        private final List<Source> found = new ArrayList<>();
        private String pageToken;

        YoutubeSearchTask(boolean load) {
            loadMore = load;
            // Copied at construction, so a later change to nextPageToken does not affect this
            // request.
            pageToken = load ? nextPageToken : "";
        }

        @Override
        protected void onPreExecute() {
            // A load-more keeps the current rows and only shows the small bar.
            if (loadMore) {
                showLoadMore();
            } else {
                /** new search: a load-more of the previous one is dropped */
                youtubeTypes.clear();
                hideLoadMore();
                showProgress();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                /** load more */
                String searchUrl = "";
                // For a load-more with an empty token, searchUrl stays empty. HttpUrl.get then
                // throws in fetchSearchPage, the catch below logs it, and no rows are added.
                if (loadMore) {
                    if (!TextUtils.isEmpty(pageToken)) {
                        // true marks this as a paging request with the given token. The channel or
                        // playlist choice is read when the task runs, not when it was created.
                        searchUrl = AppUtils.buildSearchUrl(searchQuery, pageToken, true, isChannelSearch);
                    }
                } else {
                    /** new search */
                    searchUrl = AppUtils.buildSearchUrl(searchQuery, "", false, isChannelSearch);
                }
                fetchSearchPage(searchUrl);
            } catch (Exception e) {
                Timber.d("doInBackground(): error= %s", e.getMessage());
            }
            // Always returns null; results travel through found and pageToken instead of the
            // result parameter.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The UI is updated only when isAdded() holds and no newer search has started; the
            // task's results are handed to the list here, on the main thread. A new search
            // reattaches the scroll listener so paging starts over for the new results.
            if (isAdded() && search == searchCount) {
                youtubeTypes.addAll(found);
                // Assigned only together with accepted results, so a discarded task never moves
                // the paging position.
                nextPageToken = pageToken;
                if (loadMore) {
                    hideLoadMore();
                } else {
                    hideProgress();
                    attachScrollListener();
                }
            }
        }

        /**
         * Fetches one search page, updates the task's pageToken, and then loads details for the ids
         * found. Failures are swallowed, leaving the list as it was before the call.
         */
        private void fetchSearchPage(String searchUrl) {
            // The shared client goes through NetworkUtils.buildHttpClient inside the try, and the
            // result is used for this one call.
            OkHttpClient okHttpClient = MyApplication.getInstance().getHttpClient();
            Request request = new Request.Builder()
                    .url(HttpUrl.get(searchUrl))
                    .build();
            Response response = null;
            try {
                okHttpClient = NetworkUtils.buildHttpClient(okHttpClient, false, 10, 10);
                response = okHttpClient.newCall(request).execute();
                // An unsuccessful status leaves both found and pageToken untouched.
                if (response.isSuccessful()) {
                    //source list
                    JSONObject jsonObject = new JSONObject(response.body().string());

                    //get next page id
                    String returnedPageToken = "";
                    // On a load-more page with no token, the token is cleared, so onLoadMore stops
                    // requesting further pages. A new search starts with no token and gets one
                    // only when the response carries one.
                    if (!jsonObject.isNull("nextPageToken")) {
                        returnedPageToken = jsonObject.getString("nextPageToken").trim();
                    } else {
                        if (loadMore) {
                            pageToken = "";
                        }
                    }
                    if (!TextUtils.isEmpty(returnedPageToken)) {
                        if (loadMore) {
                            // Example: pageToken A with returned B becomes B. With equal tokens
                            // nothing changes, so pageToken always ends up as the returned token.
                            if (!pageToken.equals(returnedPageToken)) {
                                pageToken = returnedPageToken;
                            }
                        } else {
                            pageToken = returnedPageToken;
                        }
                    }

                    //get all channel or playlist ids
                    List<String> ids = new ArrayList<>();
                    // A missing items array throws and the outer catch swallows it, although
                    // pageToken may already have been updated by then.
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONObject item = items.getJSONObject(i);
                            JSONObject id = item.getJSONObject("id");
                            // The id sits under channelId or playlistId depending on the mode. An
                            // item without that key is logged and skipped on its own.
                            String idKey = isChannelSearch ? "channelId" : "playlistId";
                            String channelId = id.getString(idKey);
                            ids.add(channelId);
                        } catch (Exception e) {
                            Timber.d("fetchYoutubeSearchData(1): error= %s", e.getMessage());
                        }
                    }

                    //load channel or playlist details
                    if (!ids.isEmpty()) {
                        // One details request per page, covering all ids found on it.
                        fetchChannelDetails(ids);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // The body is closed on every path, including after a parse failure.
                if (response != null) {
                    try {
                        response.body().close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        /**
         * Turns channel or playlist ids into Source entries using one details request, and appends
         * them to the task's found list.
         */
        private void fetchChannelDetails(List<String> channelIds) {
            OkHttpClient okHttpClient = MyApplication.getInstance().getHttpClient();
            // Example: ids a, b and c become the single parameter a,b,c.
            String idParams = TextUtils.join(",", channelIds);
            String url = isChannelSearch ?
                    AppUtils.channelDetailsUrl(idParams, true) :
                    AppUtils.playlistDetailsUrl(idParams, true);

            Request request = new Request.Builder()
                    .url(HttpUrl.get(url))
                    .build();
            Response response = null;
            try {
                okHttpClient = NetworkUtils.buildHttpClient(okHttpClient, false, 10, 10);
                response = okHttpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    //number format
                    DecimalFormat decimalFormat = new DecimalFormat("#,###,###");

                    //source list
                    JSONObject jsonObject = new JSONObject(response.body().string());

                    //parse source object
                    JSONArray itemsArray = jsonObject.getJSONArray("items");
                    for (int i = 0; i < itemsArray.length(); i++) {
                        try {
                            Source source = new Source();

                            //json object
                            JSONObject row = itemsArray.getJSONObject(i);
                            // A row without a snippet throws, is logged and skipped, and the other
                            // rows still parse.
                            JSONObject snippetObject = row.getJSONObject("snippet");

                            //id and thumbnail
                            String idValue = row.getString("id");
                            String imageUrl = pickThumbnail(snippetObject);

                            /** display stats */
                            boolean isChannel = true;
                            try {
                                // Example: youtube#playlist becomes playlist and gives false,
                                // while youtube#channel gives true. Any other kind, or a kind that
                                // cannot be read (the default is kept), counts as a channel.
                                String kind = row.getString("kind").replace("youtube#", "");
                                isChannel =
                                        kind.equalsIgnoreCase("channel") ||
                                                !kind.equalsIgnoreCase("playlist");
                            } catch (Exception ignored) {
                            }

                            /** channel name */
                            String channelTitle = "";
                            if (!snippetObject.isNull("title")) {
                                channelTitle = snippetObject.getString("title");
                            }

                            //empty title
                            if (TextUtils.isEmpty(channelTitle)) {
                                // Falls back to the platform's untitled string with angle brackets
                                // removed. If the fragment is detached by then, getString throws
                                // and the row is skipped.
                                channelTitle = getString(android.R.string.untitled).replaceAll("<", "").replaceAll(">", "");
                            }

                            /** channel description */
                            String channelDescription = "";
                            try {
                                channelDescription = snippetObject.getString("description");
                            } catch (Exception ignored) {
                            }

                            /** subscriber count */
                            String subCount = "";
                            try {
                                // A missing statistics object or field leaves subCount empty and
                                // keeps the row.
                                subCount = row.getJSONObject("statistics").getString("subscriberCount");
                                subCount = AppUtils.formatCount(decimalFormat, subCount);
                            } catch (Exception ignored) {
                            }

                            /** total videos */
                            String videoCount = "";
                            try {
                                // Channels take videoCount from statistics, and playlists take
                                // itemCount from contentDetails.
                                videoCount =
                                        isChannel ? row.getJSONObject("statistics").getString("videoCount") :
                                                row.getJSONObject("contentDetails").getString("itemCount");

                                videoCount = AppUtils.formatCount(decimalFormat, videoCount);
                            } catch (Exception ignored) {
                            }

                            //channel title
                            String channelName = "";
                            try {
                                // Used below only for playlists, where it becomes the source's
                                // channel title.
                                channelName = snippetObject.getString("channelTitle");
                            } catch (Exception ignored) {
                            }

                            /** parse raw data */
                            if (isChannel) {
                                source.setChannelTitle(channelTitle);
                                source.setSubscriberCount(subCount);
                            } else {
                                source.setPlaylistTitle(channelTitle);
                                source.setChannelTitle(channelName);
                            }
                            source.setTitle(channelTitle);
                            source.setUniqueId(idValue);
                            source.setChannel(isChannel);
                            source.setDescription(channelDescription);
                            source.setImageUrl(imageUrl);
                            source.setVideoCount(videoCount);

                            // Rows are appended in the order of the response.
                            found.add(source);
                        } catch (Exception e) {
                            Timber.d("fetchYoutubeTypeDetails(1): error= %s", e.getMessage());
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (response != null) {
                    try {
                        response.body().close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        /**
         * Returns the first non-empty URL, trying maxres down to default, and skips sizes that are
         * missing. Example: with only high and default present, the high URL is returned; with
         * none, the result is empty.
         */
        private String pickThumbnail(JSONObject snippetObject) {
            String bestThumb = "";
            final String[] thumbOrder = {"maxres", "standard", "high", "medium", "default"};
            for (String size : thumbOrder) {
                try {
                    bestThumb = snippetObject.getJSONObject("thumbnails")
                            .getJSONObject(size)
                            .getString("url").trim();
                } catch (Exception ignored) {
                    continue;
                }
                try {
                    if (!TextUtils.isEmpty(bestThumb)) {
                        break;
                    }
                } catch (Exception ignored) {
                }
            }
            return bestThumb;
        }
    }

    /**
     * Loads a bundled list of ids from an asset, chosen by country code or by locale index, and
     * requests details for every id in parallel, waiting for all of them. A failed request adds
     * the bundled name and image instead, and an unsuccessful HTTP status adds nothing for that
     * id.
     */
    @SuppressLint("StaticFieldLeak")
    private class YoutubeTypeLoader extends AsyncTask<String, Void, Void> {

        private boolean byCountry;
        /**
         * Passed in at creation and used only to read the asset files.
         */
        private Context context;
        private final int search = searchCount;
        /**
         * Written from OkHttp callback threads, hence the synchronized blocks around each add.
         */
        private final List<Source> found = new ArrayList<>();

        YoutubeTypeLoader(Context context, boolean byCountry) {
            this.context = context;
            this.byCountry = byCountry;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                if (byCountry) {
                    // The asset holds a countries array. Each entry has an id, compared with the
                    // code case-insensitively, and a youtube array of items with id, name and
                    // image.
                    String fileContent = AppUtils.readAssetFile(context, "country_feeds.json");
                    String countryCode = strings[0];
                    JSONObject json = new JSONObject(fileContent);
                    //countries
                    JSONArray countries = json.getJSONArray("countries");
                    // isNull(0) is true both for a null first entry and for an empty array, so an
                    // empty array loads nothing.
                    if (!countries.isNull(0) && countries.length() > 0) {
                        loop:
                        for (int i = 0; i < countries.length(); i++) {
                            try {
                                JSONObject country = countries.getJSONObject(i);
                                String id = country.getString("id");
                                // Only the first matching country is used; the labelled break ends
                                // the scan even when its youtube array is empty.
                                if (id.equalsIgnoreCase(countryCode)) {
                                    JSONArray youtubes = country.getJSONArray("youtube");
                                    if (!youtubes.isNull(0) && youtubes.length() > 0) {
                                        fetchTypeDetails(youtubes);
                                    }
                                    //break loop
                                    break loop;
                                }
                            } catch (Exception e) {
                                Timber.d("doInBackground(1) error= %s", e.getMessage());
                            }
                        }
                    }
                } else {
                    // A non-numeric value throws before the asset is read, and the outer catch
                    // logs it.
                    int index = Integer.parseInt(strings[0]);
                    String fileContent = AppUtils.readAssetFile(context, "suggestions_youtube.json");
                    JSONObject json = new JSONObject(fileContent);
                    //locales
                    JSONArray locales = json.getJSONArray("locales");
                    if (!locales.isNull(0) && locales.length() > 0) {
                        // An index outside the locales array makes getJSONObject throw, so nothing
                        // is loaded.
                        JSONArray youtubes = locales.getJSONObject(index).getJSONArray("youtube");
                        if (!youtubes.isNull(0) && youtubes.length() > 0) {
                            fetchTypeDetails(youtubes);
                        }
                    }
                }
            } catch (Exception e) {
                Timber.d("doInBackground() error= %s", e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The suggestions replace the list on the main thread, unless a search has started.
            if (isAdded() && search == searchCount) {
                // Replaces rather than appends, since the suggestions form a complete list.
                youtubeTypes.clear();
                youtubeTypes.addAll(found);
                hideProgress();
                attachScrollListener();
            }
        }

        /**
         * Sends one asynchronous details request per bundled item and blocks the worker thread on
         * a latch sized to the item count. Both callbacks count down once, success or not, so
         * await returns after the last callback.
         */
        private void fetchTypeDetails(JSONArray youtubes) throws InterruptedException, JSONException {
            CountDownLatch doneSignal = new CountDownLatch(youtubes.length());
            OkHttpClient okHttpClient = MyApplication.getInstance().getHttpClient();
            okHttpClient = NetworkUtils.buildHttpClient(okHttpClient, false, 10, 10);

            //create urls
            for (int i = 0; i < youtubes.length(); i++) {
                final JSONObject item = youtubes.getJSONObject(i);
                final String id = item.getString("id");
                // Example: an id PLabc goes to playlistDetailsUrl, and abc goes to
                // channelDetailsUrl.
                final boolean isChannel = !id.startsWith("PL");
                final String url =
                        isChannel ? AppUtils.channelDetailsUrl(id, true) :
                                AppUtils.playlistDetailsUrl(id, true);
                final Request request = new Request.Builder()
                        .url(HttpUrl.get(url))
                        .build();
                // enqueue returns at once, so all requests are in flight together and their
                // callbacks may overlap.
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //fall back to the bundled name and image
                        try {
                            Source source = new Source();
                            if (isChannel) {
                                // A missing name, id or image throws, and this item is dropped
                                // while countDown below still runs.
                                source.setChannelTitle(item.getString("name"));
                            } else {
                                source.setPlaylistTitle(item.getString("name"));
                                source.setChannelTitle(item.getString("name"));
                            }
                            source.setTitle(item.getString("name"));
                            source.setUniqueId(item.getString("id"));
                            source.setChannel(isChannel);
                            //image
                            String image = item.getString("image");
                            // A non-empty image value without an http prefix is taken as relative
                            // and gets the short-link host prepended. Full URLs pass through unchanged.
                            if (!TextUtils.isEmpty(image) && !image.startsWith("http")) {
                                // Example: image a.png becomes the short-link URL, a slash, and
                                // a.png.
                                image = AppSettings.getShortLinkUrl() + "/" + image;
                            }
                            source.setImageUrl(image);
                            // callbacks run on several threads at once
                            synchronized (found) {
                                found.add(source);
                            }
                        } catch (Exception ignored) {
                        }

                        // Kept outside the try, so the latch is released even when the fallback
                        // entry cannot be built.
                        doneSignal.countDown();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // An unsuccessful status adds nothing for this id, unlike onFailure,
                            // which adds the bundled entry.
                            if (response.isSuccessful()) {
                                //number format
                                DecimalFormat decimalFormat = new DecimalFormat("#,###,###");

                                //source list
                                JSONObject jsonObject = new JSONObject(response.body().string());

                                //parse source object
                                JSONArray itemsArray = jsonObject.getJSONArray("items");
                                for (int i = 0; i < itemsArray.length(); i++) {
                                    try {
                                        Source source = new Source();

                                        //json object
                                        JSONObject row = itemsArray.getJSONObject(i);
                                        JSONObject snippetObject = row.getJSONObject("snippet");

                                        //id and thumbnail
                                        String idValue = row.getString("id");
                                        // Uses the loader's own pickThumbnail; this row parsing
                                        // repeats fetchChannelDetails, so a change to one does not
                                        // reach the other.
                                        String imageUrl = pickThumbnail(snippetObject);

                                        /** display stats */
                                        boolean isChannel = true;
                                        try {
                                            String kind = row.getString("kind").replace("youtube#", "");
                                            isChannel =
                                                    kind.equalsIgnoreCase("channel") ||
                                                            !kind.equalsIgnoreCase("playlist");
                                        } catch (Exception ignored) {
                                        }

                                        /** channel name */
                                        String channelTitle = "";
                                        if (!snippetObject.isNull("title")) {
                                            channelTitle = snippetObject.getString("title");
                                        }

                                        //empty title
                                        if (TextUtils.isEmpty(channelTitle)) {
                                            // Runs on an OkHttp thread. If the fragment is
                                            // detached by then, getString throws and the row is
                                            // skipped.
                                            channelTitle = getString(android.R.string.untitled).replaceAll("<", "").replaceAll(">", "");
                                        }

                                        /** channel description */
                                        String channelDescription = "";
                                        try {
                                            channelDescription = snippetObject.getString("description");
                                        } catch (Exception ignored) {
                                        }

                                        /** subscriber count */
                                        String subCount = "";
                                        try {
                                            subCount = row.getJSONObject("statistics").getString("subscriberCount");
                                            subCount = AppUtils.formatCount(decimalFormat, subCount);
                                        } catch (Exception ignored) {
                                        }

                                        /** total videos */
                                        String videoCount = "";
                                        try {
                                            videoCount =
                                                    isChannel ? row.getJSONObject("statistics").getString("videoCount") :
                                                            row.getJSONObject("contentDetails").getString("itemCount");

                                            videoCount = AppUtils.formatCount(decimalFormat, videoCount);
                                        } catch (Exception ignored) {
                                        }

                                        //channel title
                                        String channelName = "";
                                        try {
                                            channelName = snippetObject.getString("channelTitle");
                                        } catch (Exception ignored) {
                                        }

                                        /** parse raw data */
                                        if (isChannel) {
                                            source.setChannelTitle(channelTitle);
                                            source.setSubscriberCount(subCount);
                                        } else {
                                            source.setPlaylistTitle(channelTitle);
                                            source.setChannelTitle(channelName);
                                        }
                                        source.setTitle(channelTitle);
                                        source.setUniqueId(idValue);
                                        source.setChannel(isChannel);
                                        source.setDescription(channelDescription);
                                        source.setImageUrl(imageUrl);
                                        source.setVideoCount(videoCount);

                                        // callbacks run on several threads at once
                                        synchronized (found) {
                                            found.add(source);
                                        }
                                    } catch (Exception e) {
                                        Timber.d("fetchYoutubeTypeDetails(1): error= %s", e.getMessage());
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        } finally {
                            try {
                                // Closes the body whatever happened above; the try catches a
                                // failure to close it.
                                response.body().close();
                            } catch (Exception ignored) {
                            }
                        }
                        //countdown
                        doneSignal.countDown();
                    }
                });
            }

            //wait for all data
            doneSignal.await();
        }

        /**
         * Same as the search task's version: the first non-empty URL from maxres down to default,
         * or empty when none exists.
         */
        private String pickThumbnail(JSONObject snippetObject) {
            String bestThumb = "";
            final String[] thumbOrder = {"maxres", "standard", "high", "medium", "default"};
            for (String size : thumbOrder) {
                try {
                    bestThumb = snippetObject.getJSONObject("thumbnails")
                            .getJSONObject(size)
                            .getString("url").trim();
                } catch (Exception ignored) {
                    continue;
                }
                try {
                    if (!TextUtils.isEmpty(bestThumb)) {
                        break;
                    }
                } catch (Exception ignored) {
                }
            }
            return bestThumb;
        }
    }
}

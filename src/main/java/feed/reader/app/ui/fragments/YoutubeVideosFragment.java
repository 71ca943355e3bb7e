/*
 * Shows the cached videos of one YouTube channel or playlist and keeps that cache filled from the
 * network. A VideoFetchTask asks for one page of video ids, then fetches the details for those ids
 * in one request and writes them to ReaderDatabase. Loader 101 then re-queries the table for the
 * adapter. Fetches start from the swipe gesture, the refresh menu, the first view creation of a
 * type, a "global_refresh" preference change, or the endless scroll listener for later pages, and
 * only after the YouTube terms are accepted. The fragment and its tasks share nextPageToken, which
 * is also stored per type in AppPreferences so paging survives a new fragment.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.youtube.player.YouTubeIntents;

import feed.reader.app.MyApplication;
import feed.reader.app.adapters.CursorVideoAdapter;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.listeners.EndlessLinearScrollListener;
import feed.reader.app.listeners.VideoActionListener;
import feed.reader.app.models.Source;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.DateParser;
import feed.reader.app.util.NetworkUtils;
import feed.reader.app.views.RecyclerEmptyErrorView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jumborss.worldnews.R;

import timber.log.Timber;

public class YoutubeVideosFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * True for a channel and false for a playlist; this picks the list URL, the JSON key that
     * holds each video id, the sort order and whether rows hide the channel name.
     */
    private boolean isChannel;
    /**
     * Id of the stored YouTube type; only values above zero count as a real type, and that enables
     * the menu items, the swipe refresh and the automatic first fetch.
     */
    private int typeId;
    private String uniqueId;
    /**
     * Token for the next result page; an empty value means there are no more pages, so
     * loadNextPage stops instead of fetching.
     */
    private String nextPageToken;
    /**
     * Database id of a row to scroll back to after state restore; zero means none, and
     * onLoadFinished clears it once it has been used.
     */
    private int scrolledItemId;

    private RecyclerEmptyErrorView recyclerView;
    private CursorVideoAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private ProgressBar loadMoreBar;
    /**
     * The current endless-scroll listener; it is kept so setRecyclerViewOnScrollListener can
     * detach it before attaching a fresh one.
     */
    private EndlessLinearScrollListener scrollListener;
    /**
     * Set in onResume so that the next onLoadFinished, which has the fresh cursor, repeats the
     * scroll to scrolledItemId once.
     */
    private boolean pendingScroll = false;

    /**
     * Registered in onAttach and removed in onDetach, so it reacts only while the fragment is
     * attached; the isAdded check also keeps getActivity from being null when a change arrives.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    String[] prefKeys = {"global_refresh"};
                    if (isAdded() && !isDetached() && !isRemoving()) {
                        // Only the "global_refresh" key starts a fetch; every other preference
                        // change is ignored. The fetch runs headless, so it never opens the terms
                        // dialog.
                        // A page whose type was deleted (behind the manager) must not fetch its videos back.
                        if (ReaderDatabase.getInstance(getActivity()).getYoutubeType(typeId) == null) return;
                        if (Arrays.asList(prefKeys).indexOf(key) != -1) {
                            loadVideos(getActivity(), true);
                        }
                    }
                }
            };

    /**
     * Arguments are stored in a Bundle instead of a constructor so they survive when the system
     * recreates the fragment; onCreateView reads them back under the same keys.
     */
    public static YoutubeVideosFragment newInstance(boolean isChannel, int typeId, String uniqueId) {
        YoutubeVideosFragment frag = new YoutubeVideosFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_channel", isChannel);
        args.putInt("type_id", typeId);
        args.putString("unique_id", uniqueId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with the unregister in onDetach, so the listener does not outlive the fragment's
        // attachment.
        AppPreferences.registerPreferenceChangeListener(getActivity(), preferenceListener);
    }

    @Override
    public void onDetach() {
        AppPreferences.unregisterPreferenceChangeListener(getActivity(), preferenceListener);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_youtube_videos, container, false);
        // Saved state wins over the arguments, because it also carries the paging token and scroll
        // target that the arguments lack.
        if (savedInstanceState != null) {
            isChannel = savedInstanceState.getBoolean("is_channel", true);
            typeId = savedInstanceState.getInt("type_id", 0);
            uniqueId = savedInstanceState.getString("unique_id", "");
            nextPageToken = savedInstanceState.getString("next_page_token", "");
            scrolledItemId = savedInstanceState.getInt("scrolledItemId", 0);
        } else {
            if (getArguments() != null) {
                isChannel = getArguments().getBoolean("is_channel", true);
                typeId = getArguments().getInt("type_id", 0);
                uniqueId = getArguments().getString("unique_id", "");
            }
            // On a fresh creation the token comes from preferences, so scrolling can continue with
            // the page after the last one fetched, even in a new fragment instance.
            if (TextUtils.isEmpty(nextPageToken) && typeId > 0) {
                nextPageToken = AppPreferences.getNextPageToken(getActivity(), typeId);
            }
        }
        refreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        recyclerView = v.findViewById(R.id.video_list);
        loadMoreBar = v.findViewById(R.id.loadMoreBar);
        emptyView = v.findViewById(R.id.empty_view);
        ImageView emptyImage = v.findViewById(R.id.empty_icon);
        if (emptyImage != null) {
            emptyImage.setImageResource(R.drawable.empty_video_list);
        }

        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(AppUtils.getRefreshColor(getActivity(), true));
            refreshLayout.setProgressBackgroundColorSchemeResource(AppUtils.getRefreshColor(getActivity(), false));
            refreshLayout.setOnRefreshListener(this);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        adapter = new CursorVideoAdapter(getActivity(), R.layout.list_item_video, null);
        VideoActionListener videoActionListener = new VideoActionListener() {
            @Override
            public void onShareVideo(String videoId, String videoTitle, String thumbnailUrl) {
                // The short link serves both as the shared content and as the attachment id passed
                // to buildShareBundle.
                String videoLink = String.format("https://youtu.be/%s", videoId);
                Bundle attachment = AppUtils.buildShareBundle(videoTitle, videoLink, thumbnailUrl,
                        videoLink, getString(R.string.scheme_my_app));
                AppUtils.showShareDialog(getActivity(), getFragmentManager(), attachment);
            }

            @Override
            public void onPlayVideo(String videoId) {
                // The stored player option is a string, so it is parsed to the int that
                // playYoutubeVideo takes.
                int playerOption = Integer.parseInt(AppPreferences.getYoutubePlayerOptions(getActivity()));
                AppUtils.playYoutubeVideo(getActivity(), videoId, playerOption);
            }
        };
        adapter.setListener(videoActionListener);
        adapter.setHideChannel(isChannel);
        setupRecyclerView();
        // Starting the loader here shows any cached rows at once, before a network fetch has
        // finished.
        initLoader();
        // The automatic first fetch runs once per type: the flag is set before the fetch starts,
        // so the type will not be refetched even if this request fails. Without a connection the
        // flag stays unset, and the next view creation tries again.
        // So does it before the terms are accepted: the headless fetch would be skipped.
        if (!AppPreferences.isYoutubeTermsAccepted(getActivity())) return;
        if (typeId > 0 &&
                !AppPreferences.isVideoTypeRefreshed(getActivity(), typeId) && NetworkUtils.isConnected(getActivity())) {
            AppPreferences.setVideoTypeRefreshed(getActivity(), typeId, true);
            loadVideos(getActivity(), true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_channel", isChannel);
        outState.putInt("type_id", typeId);
        outState.putString("unique_id", uniqueId);
        outState.putString("next_page_token", nextPageToken);
        try {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                // The first fully visible row is the best anchor; when none is fully visible (a
                // row taller than the screen), this returns -1 and the partly visible first row is
                // used instead.
                int firstPos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                if (firstPos == -1) {
                    firstPos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                }
                // getAdapterItemId returns 0 for an empty list or a failure, and the check below
                // then saves nothing.
                int itemId = getAdapterItemId(firstPos);
                if (scrolledItemId == 0 && itemId > 0) {
                    scrolledItemId = itemId;
                    outState.putInt("scrolledItemId", scrolledItemId);
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Every menu item is hidden unless typeId is above zero, so share, open and refresh are
        // never offered without a stored type.
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        if (refreshItem != null) {
            refreshItem.setVisible(typeId > 0);
        }
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        if (shareItem != null) {
            shareItem.setVisible(typeId > 0);
            AppUtils.tintMenuItem(getActivity(), shareItem);
        }
        MenuItem openItem = menu.findItem(R.id.menu_open_on_youtube);
        if (openItem != null) {
            openItem.setVisible(typeId > 0);
            AppUtils.tintMenuItem(getActivity(), openItem);
        }
        MenuItem preferenceItem = menu.findItem(R.id.menu_preference);
        if (preferenceItem != null) {
            preferenceItem.setVisible(typeId > 0);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) return false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_open_on_youtube:
                if (!TextUtils.isEmpty(uniqueId)) {
                    try {
                        assert getActivity() != null;
                        // First tries the YouTube app; when that fails, for example because
                        // startActivity finds no activity for the intent, the catch opens the same
                        // channel or playlist in a browser.
                        Intent intent = isChannel ? YouTubeIntents.createChannelIntent(getActivity(), uniqueId) :
                                YouTubeIntents.createOpenPlaylistIntent(getActivity(), uniqueId);
                        startActivity(intent);
                    } catch (Exception e) {
                        String url = isChannel ? AppUtils.getChannelUrl(uniqueId) :
                                AppUtils.getPlaylistUrl(uniqueId);
                        AppUtils.openInBrowser(getActivity(), url);
                    }
                }
                return true;
            case R.id.menu_refresh:
                // Not headless, so if the terms are not yet accepted the user sees the terms
                // dialog instead of a silent no-op.
                loadVideos(getActivity(), false);
                return true;
            case R.id.menu_share:
                try {
                    // When the type was deleted, getYoutubeType can return null; the calls on type
                    // then throw inside this try, and the share is only logged.
                    ReaderDatabase db = ReaderDatabase.getInstance(getActivity());
                    Source type = db.getYoutubeType(typeId);

                    String content;
                    String scheme;
                    if (type.isChannel()) {
                        content = AppUtils.getChannelUrl(type.getUniqueId());
                        scheme = getString(R.string.scheme_channel);
                    } else {
                        content = AppUtils.getPlaylistUrl(type.getUniqueId());
                        scheme = getString(R.string.scheme_playlist);
                    }
                    Bundle attachments = AppUtils.buildShareBundle(type.getTitle(), content,
                            type.getImageUrl(), type.getUniqueId(), scheme);

                    AppUtils.showShareDialog(getActivity(), getFragmentManager(), attachments);
                } catch (Exception e) {
                    Timber.d("onYouTubeTypeShare() error= %s", e.getMessage());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scrolls on the current cursor first; the pendingScroll flag repeats the scroll after the
        // reload below, when the row may only then be present.
        if (scrolledItemId != 0) {
            setScrolledItem(scrolledItemId);
        }
        pendingScroll = true;
        initLoader();
        setRecyclerViewOnScrollListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner when leaving the screen so it does not stay stuck; this also restarts
        // the loader.
        onRefreshComplete();
    }

    /** Ties the swipe gesture to whether there is a real type. */
    private void updateRefreshEnabled() {
        try {
            if (refreshLayout != null) {
                refreshLayout.setEnabled(typeId > 0);
            }
        } catch (Exception e) {
            Timber.d("updateRefreshEnabled() error= %s", e.getMessage());
        }
    }

    /**
     * The adapter starts with no cursor; rows appear only after the loader delivers one, and until
     * then the empty view is shown.
     */
    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(emptyView);
        setRecyclerViewOnScrollListener();
    }

    /**
     * Called again after each refresh and in onResume, so the endless listener starts from a new
     * instance instead of the page counts of the earlier list.
     */
    public void setRecyclerViewOnScrollListener(){
        try{
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                try{
                    // Removing first ensures that only one listener is attached; otherwise each
                    // call would add another one, and each of them would start its own load-more.
                    recyclerView.removeOnScrollListener(scrollListener);
                }catch (Exception e){
                    Timber.d("setRecyclerViewOnScrollListener(0) error= %s", e.getMessage());
                }
                final LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                scrollListener = new EndlessLinearScrollListener(layoutManager){
                    @Override
                    public void onLoadMore(int page, int totalItemsCount) {
                        // Reaching the end of the list only asks loadNextPage, which checks the
                        // token before any task starts.
                        loadNextPage(getActivity());
                    }
                };
                recyclerView.addOnScrollListener(scrollListener);
            }
        }catch (Exception e){
            Timber.d("setRecyclerViewOnScrollListener() error= %s", e.getMessage());
        }
    }

    /**
     * Public, so a host screen can call it; it does nothing before the view exists.
     */
    public void scrollToTop() {
        try {
            if (recyclerView != null) {
                recyclerView.scrollToPosition(0);
            }
        } catch (Exception e) {
            Timber.d("scrollToTop() error= %s", e.getMessage());
        }
    }

    private void setScrolledItem(int scrolledItem) {
        if (isAdded() && !isRemoving()) {
            // findPositionById returns -1 when the row is not in the current cursor.
            final int scrolledPosition = findPositionById(scrolledItem);
            try {
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(scrolledPosition);
                }
            } catch (Exception e) {
                Timber.d("setScrolledItem() error= %s", e.getMessage());
            }
        }
    }

    @Override
    public void onRefresh() {
        loadVideos(getActivity(), false);
    }

    /**
     * Both branches start a full refresh task, never a load-more; headless only decides what
     * happens when the terms are not accepted: skip silently, or show the terms dialog.
     */
    private void loadVideos(Context context, boolean headless) {
        if (headless) {
            if (AppPreferences.isYoutubeTermsAccepted(context)) {
                new VideoFetchTask(context, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // The spinner is stopped before the dialog opens, because the swipe gesture has
            // already turned it on.
            if (!AppPreferences.isYoutubeTermsAccepted(context)) {
                onRefreshComplete();
                try {
                    LegalDocsFragment.newInstance(false).show(getFragmentManager(), "legalDocsFragment");
                } catch (Exception e) {
                    // ignored
                }
            } else {
                new VideoFetchTask(context, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Tasks run on the thread pool executor, so a refresh and a load-more can overlap, and both
     * read and write the fragment's nextPageToken, isChannel and uniqueId fields directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class VideoFetchTask extends AsyncTask<String, Void, String> {
        private Context context;
        private boolean loadMore;

        VideoFetchTask(Context context, boolean loadMore) {
            this.context = context;
            this.loadMore = loadMore;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread: load-more shows the bar at the bottom, while a refresh shows
            // the swipe spinner.
            if (loadMore) {
                showLoadMoreBar();
            } else {
                onRefreshStarted();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onPageLoaded(result);
        }

        /**
         * Always returns null; the outcome is the rows written to the database, which the loader
         * picks up after onPageLoaded. A load-more with an empty token leaves the URL empty, so
         * building the request fails and only the catch here logs it.
         */
        protected String fetchPage(String... params) {
            try {
                String videoUrl = "";
                if (loadMore) {
                    if (!TextUtils.isEmpty(nextPageToken)) {
                        videoUrl = isChannel ? AppUtils.getChannelVideosUrl(uniqueId, nextPageToken, true) :
                                AppUtils.getPlaylistVideosUrl(uniqueId, nextPageToken, true);
                    }
                } else {
                    // A refresh always asks for the first page, with an empty token, whatever page
                    // was fetched before.
                    videoUrl = isChannel ? AppUtils.getChannelVideosUrl(uniqueId, "", false) :
                            AppUtils.getPlaylistVideosUrl(uniqueId, "", false);
                }
                fetchVideoIds(videoUrl);
            } catch (Exception e) {
                Timber.d("doInBackground(): error= %s", e.getMessage());
            }
            return null;
        }

        /**
         * Returns early once the fragment is detached, so no view or loader is touched after the
         * screen is gone.
         */
        protected void onPageLoaded(String result) {
            if (!isAdded()) {
                return;
            }
            if (loadMore) {
                hideLoadMoreBar();
            } else {
                onRefreshComplete();
                // A refresh replaces the list content, so the endless listener is replaced too and
                // its page counting starts over.
                setRecyclerViewOnScrollListener();
            }
        }

        /**
         * Runs on the background thread; on a successful response it updates the paging token,
         * collects the video ids of this page and passes them on, so the details request happens
         * inside the same task.
         */
        private void fetchVideoIds(String url) {
            OkHttpClient client = MyApplication.getInstance().getHttpClient();
            Request request = new Request.Builder()
                    .url(HttpUrl.get(url)).build();
            Response response = null;
            try {
                response = NetworkUtils.buildHttpClient(client, false, 10,
                        10).newCall(request).execute();
                // A response that is not successful writes nothing and keeps the token, so the
                // list and paging stay as they were.
                if (response.isSuccessful()) {
                    JSONObject root = new JSONObject(response.body().string());
                    String nextToken = "";
                    // A missing token ends paging, after a refresh as after a load-more.
                    if (!root.isNull("nextPageToken")) {
                        nextToken = root.getString("nextPageToken").trim();
                    } else {
                        nextPageToken = "";
                        AppPreferences.setNextPageToken(context, typeId, nextPageToken);
                    }
                    // A present but blank token changes nothing here, so the stored token stays.
                    // On load-more, a token equal to the current one is not written again; a
                    // refresh always stores the new one.
                    if (!TextUtils.isEmpty(nextToken)) {
                        if (loadMore) {
                            if (!nextPageToken.equals(nextToken)) {
                                nextPageToken = nextToken;
                                AppPreferences.setNextPageToken(context, typeId, nextPageToken);
                            }
                        } else {
                            nextPageToken = nextToken;
                            AppPreferences.setNextPageToken(context, typeId, nextPageToken);
                        }
                    }
                    List<String> videoIdList = new ArrayList<>();
                    // A missing items array throws and goes to the outer catch, which skips the
                    // details request for this page.
                    JSONArray items = root.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONObject item = items.getJSONObject(i);
                            // Channel results hold the id under "id" and playlist results under
                            // "contentDetails"; an item without it is logged and skipped, so one
                            // bad item does not drop the page.
                            JSONObject idObject = item.getJSONObject(isChannel ? "id" :
                                    "contentDetails");
                            String videoId = idObject.getString("videoId");
                            videoIdList.add(videoId);
                        } catch (Exception e) {
                            Timber.d("fetchYoutubeTypeData(1): error= %s", e.getMessage());
                        }
                    }
                    if (!videoIdList.isEmpty()) {
                        fetchVideoDetails(videoIdList);
                    }
                }
            } catch (Exception e) {
                Timber.d("fetchYoutubeTypeData(): error= %s", e.getMessage());
            } finally {
                // The body is closed in finally so the connection is released even when parsing
                // throws.
                if (response != null) {
                    try {
                        response.body().close();
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        }

        /**
         * Fetches snippet, contentDetails and statistics for all ids of a page in one call and
         * turns each item into one YoutubeVideo row.
         */
        private void fetchVideoDetails(List<String> videoIds) {
            OkHttpClient client = MyApplication.getInstance().getHttpClient();
            // The ids are joined with commas into one parameter, e.g. ["a1","b2"] becomes "a1,b2",
            // before buildVideoDetailsUrl wraps it into the request URL.
            String videoUrl = TextUtils.join(",", videoIds);
            videoUrl = AppUtils.buildVideoDetailsUrl(videoUrl);
            Request request = new Request.Builder()
                    .url(HttpUrl.get(videoUrl))
                    .build();
            Response response = null;
            try {
                response = NetworkUtils.buildHttpClient(client, false, 10,
                        10).newCall(request).execute();
                if (response.isSuccessful()) {
                    // Used by formatCount to group digits, e.g. a view count of "1234567" becomes
                    // "1,234,567".
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    ReaderDatabase db = ReaderDatabase.getInstance(context);
                    JSONObject root = new JSONObject(response.body().string());
                    JSONArray items = root.getJSONArray("items");
                    // A refresh deletes the type's old rows only when the new response has at
                    // least one item, so an empty answer keeps the cached list on screen instead
                    // of blanking it.
                    if (!loadMore) {
                        if (items.length() > 0) {
                            db.deleteYoutubeTypeVideos(typeId);
                        }
                    }
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONObject item = items.getJSONObject(i);
                            String videoId = item.getString("id");
                            // An item without snippet, contentDetails or statistics throws here
                            // and is skipped by the catch at the end of the loop.
                            JSONObject snippet = item.getJSONObject("snippet");

                            String videoTitle = snippet.getString("title");
                            String videoDate = snippet.getString("publishedAt");

                            JSONObject contentDetails = item.getJSONObject("contentDetails");

                            JSONObject statistics = item.getJSONObject("statistics");
                            String viewCount = statistics.getString("viewCount");

                            String thumbnail = AppUtils.getThumbnailUrl(snippet, videoId);
                            long videoMillis = DateParser.parse(videoDate, true);
                            String channelTitle = "";
                            // A missing channel title or duration becomes an empty string instead
                            // of dropping the video.
                            if (!snippet.isNull("channelTitle")) {
                                channelTitle = snippet.getString("channelTitle");
                            }
                            String videoTime = "";
                            if (!contentDetails.isNull("duration")) {
                                videoTime = contentDetails.getString("duration");
                                if (!TextUtils.isEmpty(videoTime)) {
                                    // For example, if formatDuration gives "05:30", the first part
                                    // "05" starts with zero and the text becomes "5:30".
                                    videoTime = DateParser.formatDuration(videoTime);
                                    String[] parts = TextUtils.split(videoTime, "\\:");
                                    // Drop the leading zero of the first time unit
                                    if (parts[0].startsWith("0")) {
                                        videoTime = videoTime.substring(1);
                                    }
                                } else {
                                    videoTime = "";
                                }
                            }
                            // If formatting fails, the raw count from the response is kept.
                            if (!TextUtils.isEmpty(viewCount)) {
                                try {
                                    viewCount = AppUtils.formatCount(formatter, viewCount);
                                } catch (Exception e) {
                                    Timber.d("fetchVideoDetails(1) error= %s", e.getMessage());
                                }
                            }
                            // A failed insert is logged for that one video, and the loop goes on
                            // with the rest.
                            try {
                                YoutubeVideo video = new YoutubeVideo(typeId, videoId, videoTitle,
                                        channelTitle, videoDate, videoMillis, videoTime,
                                        viewCount, thumbnail);
                                db.insertVideo(video);
                            } catch (Exception ie) {
                                Timber.d("fetchVideoDetails(2): error= %s", ie.getMessage());
                            }
                        } catch (Exception e) {
                            Timber.d("fetchVideoDetails(2): error= %s", e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                Timber.d("fetchVideoDetails(): error= %s", e.getMessage());
            } finally {
                if (response != null) {
                    try {
                        response.body().close();
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        }
    }

    /**
     * With no token there is no further page, so instead of a task only the spinner is stopped and
     * the loader restarted.
     */
    private void loadNextPage(Context context) {
        if (!TextUtils.isEmpty(nextPageToken)) {
            new VideoFetchTask(context, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            onRefreshComplete();
        }
    }

    private void showLoadMoreBar() {
        if (loadMoreBar != null) {
            loadMoreBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadMoreBar() {
        if (loadMoreBar != null) {
            loadMoreBar.setVisibility(View.GONE);
        }
        // Restarting the loader here is what makes the newly inserted page appear in the list.
        initLoader();
    }

    private void onRefreshStarted() {
        try {
            if (refreshLayout != null) {
                if (!refreshLayout.isRefreshing()) {
                    // Turning the spinner on is delayed by 150 and turning it off by 250, so a
                    // quick fetch still ends off: a start at 0 sets it on at 150, a finish at 50
                    // sets it off at 300.
                    refreshLayout.postOnAnimationDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRefreshing(true);
                        }
                    }, 150);
                }
            }
        } catch (Exception e) {
            Timber.d("onRefreshStarted() error= %s", e.getMessage());
        }
    }

    /**
     * Used both at the end of a fetch and on the early paths (no terms, no token, pause); each
     * call also restarts the loader so the list shows the current rows.
     */
    private void onRefreshComplete() {
        try {
            if (refreshLayout != null) {
                refreshLayout.postOnAnimationDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false);
                    }
                }, 250);
            }
        } catch (Exception e) {
            Timber.d("onRefreshComplete() error= %s", e.getMessage());
        }
        initLoader();
    }

    /**
     * Public, so a host screen can drive the spinner; if refreshLayout is null, the exception is
     * caught and only logged.
     */
    public void setRefreshing(boolean refreshing) {
        try {
            refreshLayout.setRefreshing(refreshing);
        } catch (Exception e) {
            Timber.d("mSetRefreshing() error= %s", e.getMessage());
        }
    }

    /**
     * Linear scan over the adapter's stable ids; the cost grows with the list length, and -1 is
     * returned when the id is absent or the lookup throws.
     */
    private int findPositionById(int id) {
        try {
            for (int position = 0; position < adapter.getItemCount(); position++) {
                if (id == adapter.getItemId(position)) {
                    return position;
                }
            }
        } catch (Exception e) {
            // ignored
        }
        return -1;
    }

    private int getAdapterItemId(int position) {
        try {
            if (adapter != null && adapter.getItemCount() > 0) {
                // The long row id is cast to int, which matches scrolledItemId and the int stored
                // in the saved state.
                return (int) adapter.getItemId(position);
            }
        } catch (Exception e) {
            // ignored
        }
        return 0;
    }

    /**
     * The single entry point for reloading the list; all the fetch, pause and resume paths call it
     * instead of touching the loader directly.
     */
    private void initLoader() {
        try {
            if (isAdded()) {
                Loader loader =
                        getLoaderManager().getLoader(101);
                // A live loader is restarted so it queries again; initLoader alone would hand back
                // the old cursor without reloading.
                if (loader != null && !loader.isReset()) {
                    getLoaderManager().restartLoader(101, null, this);
                } else {
                    getLoaderManager().initLoader(101, null, this);
                }
            }
        } catch (Exception e) {
            Timber.d("refresh() error= %s", e.getMessage());
        }
    }

    /**
     * Called from the loader's background thread; it returns the type's videos joined with the
     * type title, exposed as type_title.
     */
    private Cursor queryVideos(Context context) {
        ReaderDatabase db = ReaderDatabase.getInstance(context);
        String itemTypeId = String.valueOf(typeId);
        // Channels show the newest first; playlists follow _id order, which keeps the order in
        // which fetchVideoDetails inserted each page while _id grows with each insert.
        String sortOrder = isChannel ? "date_millis DESC" : "_id ASC";
        String table = "youtube_video LEFT JOIN youtube_type ON (type_id = youtube_type._id)";
        String[] projection = new String[]{"youtube_video.*", "youtube_type.title AS type_title"};
        String selection = "youtube_video.type_id = ?";
        String[] selectionArgs = new String[]{itemTypeId};
        return db.getDatabase().query(table, projection, "(" + selection + ")",
                selectionArgs, null, null, sortOrder);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 101:
                assert getActivity() != null;
                return new CursorLoader(getActivity()) {

                    @Override
                    public Cursor loadInBackground() {
                        return queryVideos(getContext());
                    }
                };
            default:
                assert getActivity() != null;
                return new CursorLoader(getActivity());
        }
    }

    /**
     * Swapping in the new cursor and then re-enabling the swipe gesture happen on every load, so
     * both follow the current typeId.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            adapter.swapCursor(data);
        } catch (Exception e) {
            Timber.d("onLoadFinished() error= %s", e.getMessage());
        }
        // The flag makes the scroll happen once, on the first load after resume, and clearing
        // scrolledItemId keeps later reloads from jumping back.
        if (pendingScroll) {
            pendingScroll = false;
            if (scrolledItemId != 0) {
                setScrolledItem(scrolledItemId);
                scrolledItemId = 0;
            }
        }
        updateRefreshEnabled();
    }

    /**
     * Clearing the cursor keeps the adapter from holding on to a cursor that the loader closes.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        try {
            adapter.swapCursor(null);
        } catch (Exception e) {
            Timber.d("onLoaderReset() error= %s", e.getMessage());
        }
    }
}

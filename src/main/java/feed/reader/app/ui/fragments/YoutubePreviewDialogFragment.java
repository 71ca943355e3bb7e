/*
 * Shows a dialog previewing recent videos of a YouTube channel or playlist, given as a Source in
 * the fragment arguments. It offers an Add button only when the database does not already hold
 * that source. onCreate() builds the header (decoded title and image) and the video list.
 * onCreateDialog() wraps them in an AlertDialog and starts FetchYoutubeVideosTask. The task makes
 * two HTTP requests: one lists video ids, and one fetches details for all those ids together. It
 * appends the parsed YoutubeVideo items to the shared videos list in the background, then hands
 * them to the adapter on the UI thread. Add inserts a new Source and passes the stored row to the
 * host activity's ExploreChannelListener.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import feed.reader.app.MyApplication;
import feed.reader.app.adapters.VideoListAdapter;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.enums.Theme;
import feed.reader.app.listeners.ExploreChannelListener;
import feed.reader.app.listeners.VideoActionListener;
import feed.reader.app.models.Source;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.DateParser;
import feed.reader.app.util.NetworkUtils;

import timber.log.Timber;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.jumborss.worldnews.R;

/**
 * Dialog previewing a channel or playlist's videos before adding it. isChannel() chooses between
 * the channel and playlist meaning of the Source fields throughout.
 */
public class YoutubePreviewDialogFragment extends DialogFragment {
    /**
     * Both views are inflated in onCreate() without a parent, and are handed to the dialog builder
     * later in onCreateDialog().
     */
    private View previewView;
    private View headerView;
    private ProgressBar progressBar;
    /**
     * Read back from the arguments bundle in onCreate(), so it is available again when the
     * fragment is recreated.
     */
    private Source youtubeType;
    private VideoListAdapter adapter;
    /**
     * Stays null when the host activity does not implement ExploreChannelListener, because the
     * failed cast is caught and only logged.
     */
    private ExploreChannelListener listener;

    /**
     * Filled on the task's background thread. It is only handed to the adapter from
     * onPostExecute(), after the background work has finished.
     */
    private List<YoutubeVideo> videos = new ArrayList<>();

    public static YoutubePreviewDialogFragment newInstance(Source youtubeType) {
        YoutubePreviewDialogFragment frag = new YoutubePreviewDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("youtubeType", youtubeType);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.listener = (ExploreChannelListener) context;
        } catch (Exception e) {
            Timber.d("onAttach() error= %s", e.getMessage());
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assert getArguments() != null;
        youtubeType = (Source) getArguments().getSerializable("youtubeType");
        // The same placeholder is shown while the image loads and if the load fails.
        int placeholderResId = AppUtils.getPlaceholderResId(getActivity());
        previewView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_explore_preview, null);
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_explore_preview_header, null);

        progressBar = previewView.findViewById(R.id.progress_bar);
        RecyclerView list = previewView.findViewById(R.id.preview_list);

        ImageView icon = headerView.findViewById(R.id.header_icon);
        TextView title = headerView.findViewById(R.id.header_title);
        // getAppTheme must not return null, because equals is called on its result.
        if (AppPreferences.getAppTheme(getActivity()).equals(Theme.LIGHT.name())) {
            assert getActivity() != null;
            title.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_deepen));
        } else {
            assert getActivity() != null;
            title.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        }

        String titleText;
        // The same isChannel() switch picks the stored title in the Add button handler.
        if (youtubeType.isChannel()) {
            titleText = youtubeType.getChannelTitle();
        } else {
            titleText = youtubeType.getPlaylistTitle();
        }
        try {
            // Parsing as HTML decodes entities in the title, so "Tom &amp; Jerry" is shown as "Tom
            // & Jerry". If parsing fails, the raw title is shown.
            title.setText(Jsoup.parse(titleText, "", Parser.htmlParser()).text());
        } catch (Exception e) {
            title.setText(titleText);
            Timber.d("onCreate(0) error= %s", e.getMessage());
        }

        try {
            // fit() waits until the icon has been measured before resizing, so the image is scaled
            // to the header's icon size.
            Picasso.get()
                    .load(youtubeType.getImageUrl())
                    .placeholder(placeholderResId)
                    .error(placeholderResId)
                    .fit()
                    .centerCrop()
                    .into(icon);
        } catch (Exception e) {
            Timber.d("onCreate(2) error= %s", e.getMessage());
        }

        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setItemAnimator(new DefaultItemAnimator());
        VideoActionListener previewListener = new VideoActionListener() {
            @Override
            public void onPlayVideo(String videoId) {
                AppUtils.playYoutubeVideo(getActivity(), videoId, 1);
            }

            @Override
            public void onShareVideo(String videoId, String videoTitle, String videoEncodedImage) {
                String videoUrl = String.format("https://youtu.be/%s", videoId);
                Bundle b = AppUtils.buildShareBundle(
                        videoTitle,
                        videoUrl,
                        videoEncodedImage,
                        videoUrl,
                        getString(R.string.scheme_my_app)
                );

                AppUtils.showShareDialog(getActivity(), getFragmentManager(), b);
            }
        };
        adapter = new VideoListAdapter(getActivity(), videos);
        adapter.setListener(previewListener);
        // Channel previews hide the per-video channel name. Playlist previews show it, since
        // playlist videos can come from different channels.
        adapter.setHideChannel(youtubeType.isChannel());
        list.setAdapter(adapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without getActivity() the views built in onCreate() are not attached; the default dialog is returned
        // instead.
        if (getActivity() == null) {
            // Falls back to a plain dialog. In that case no Add button is offered and no fetch is
            // started.
            return super.onCreateDialog(savedInstanceState);
        }
        final ReaderDatabase database = ReaderDatabase.getInstance(getActivity());
        final boolean isChannel = youtubeType.isChannel();
        // The lookup runs once, when the dialog is built. If the source already exists, only
        // Cancel is offered.
        boolean isAlreadyAdded = database.youtubeTypeExists(youtubeType);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(previewView);
        builder.setCustomTitle(headerView);

        if (!isAlreadyAdded) {
            builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The new Source carries only the id, the title and the channel flag. The
                    // image and other fields of youtubeType are not copied.
                    String uniqueId = youtubeType.getUniqueId();
                    String title = isChannel ? youtubeType.getChannelTitle() : youtubeType.getPlaylistTitle();

                    Source newYoutubeType = new Source();
                    newYoutubeType.setUniqueId(uniqueId);
                    newYoutubeType.setTitle(title);
                    newYoutubeType.setChannel(isChannel);

                    long id = database.insertYoutubeType(newYoutubeType);
                    // Only a non-negative id counts as stored. The row is read back so that the
                    // listener receives the record as saved, including its new id.
                    if (id > -1) {
                        newYoutubeType = database.getYoutubeType(id);
                        if (newYoutubeType != null) {
                            listener.onYouTubeTypeAdd(newYoutubeType);
                        }
                    }

                    getDialog().dismiss();
                }
            });
        }
        builder.setNegativeButton(getString(R.string.cancel), null);

        // The fetch starts while the dialog is being built, so the list fills in after the dialog
        // is already shown.
        new FetchYoutubeVideosTask().execute();

        return builder.create();
    }

    private void showProgress() {
        if (progressBar != null) progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    private void hideProgress() {
        if (progressBar != null) progressBar.setVisibility(ProgressBar.INVISIBLE);
        // The list is refreshed every time progress is hidden, even if the fetch added nothing.
        updateAdapter();
    }

    private void updateAdapter() {
        try {
            if (!isAdded())
                return;

            if (adapter != null) {
                // The adapter is given the same list object that the task appended to, and then
                // redrawn as a whole.
                adapter.setItems(videos);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Timber.d("notifyDataSetChanged() error= %s", e.getMessage());
        }
    }

    /**
     * Fetch Videos from YouTube
     */
    @SuppressLint("StaticFieldLeak")
    private class FetchYoutubeVideosTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // get videos ids
                String youtubeUrl = youtubeType.isChannel()
                        ? AppUtils.getChannelVideosUrl(youtubeType.getUniqueId(), "", false)
                        : AppUtils.getPlaylistVideosUrl(youtubeType.getUniqueId(), "", false);
                // Any failure, from building the URL onward, is logged. The dialog then shows an
                // empty list once loading ends.
                fetchVideoIds(youtubeUrl);
            } catch (Exception e) {
                Timber.d("doInBackground(): error= %s", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String fileContent) {
            onFetchComplete(fileContent);
        }

        protected void onFetchComplete(String fileContent) {
            // If the fragment has been detached, the progress bar and the list are left as they
            // are.
            if (!isAdded())
                return;

            // Hide progress
            hideProgress();
        }

        private void fetchVideoIds(String url) {
            OkHttpClient defaultHttpClient = MyApplication.getInstance().getHttpClient();
            // HttpUrl.get() throws on a malformed URL. That exception is raised before the try
            // below, so it is caught by doInBackground().
            Request request = new Request.Builder().url(HttpUrl.get(url)).build();
            Response response = null;
            try {
                response = NetworkUtils.buildHttpClient(defaultHttpClient,
                        false, 10L, 10L).newCall(request).execute();
                if (response.isSuccessful()) {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    List<String> videoIds = new ArrayList<>();

                    JSONArray itemsArray = jsonObject.getJSONArray("items");
                    for (int i = 0; i < itemsArray.length(); i++) {
                        try {
                            JSONObject itemObject = itemsArray.getJSONObject(i);

                            // Channel results hold the video id under "id", and playlist items
                            // hold it under "contentDetails". Both cases then read its "videoId"
                            // field.
                            JSONObject idObject = itemObject.getJSONObject(youtubeType.isChannel() ? "id" : "contentDetails");
                            String videoId = idObject.getString("videoId");

                            videoIds.add(videoId);
                        } catch (Exception e) {
                            Timber.d("fetchYoutubeTypeData(1) error= %s", e.getMessage());
                        }
                    }

                    // With no ids, the second request is never made and videos stays empty.
                    if (!videoIds.isEmpty()) {
                        fetchVideoDetails(videoIds);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // The finally block closes the body on every path, including unsuccessful
                // responses whose body was never read.
                try {
                    if (response != null)
                        response.body().close();
                } catch (Exception ignored) {
                }
            }
        }

        private void fetchVideoDetails(List<String> videoIds) {
            OkHttpClient defaultHttpClient = MyApplication.getInstance().getHttpClient();
            // All ids are joined into one comma-separated value, for example "a,b,c", so one
            // request returns the details for every video.
            String videoIdsString = TextUtils.join(",", videoIds);
            String url = AppUtils.buildVideoDetailsUrl(videoIdsString);
            Request request = new Request.Builder().url(HttpUrl.get(url)).build();
            Response response = null;
            try {
                response = NetworkUtils.buildHttpClient(defaultHttpClient,
                        false, 10L, 10L).newCall(request).execute();
                if (response.isSuccessful()) {
                    // The pattern groups digits in threes, using the default locale's grouping
                    // separator.
                    DecimalFormat myFormatter = new DecimalFormat("#,###,###");

                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    JSONArray itemsArray = jsonObject.getJSONArray("items");
                    for (int i = 0; i < itemsArray.length(); i++) {
                        try {
                            JSONObject itemObject = itemsArray.getJSONObject(i);
                            String videoId = itemObject.getString("id");

                            JSONObject snippetObject = itemObject.getJSONObject("snippet");
                            String videoTitle = snippetObject.getString("title");
                            String publishedAt = snippetObject.getString("publishedAt");

                            JSONObject contentDetailsObject = itemObject.getJSONObject("contentDetails");
                            JSONObject statisticsObject = itemObject.getJSONObject("statistics");

                            String videoEncodedImage = AppUtils.getThumbnailUrl(snippetObject, videoId);
                            String videoPublishedDate = publishedAt;
                            long videoPublishedDateMillis = DateParser.parse(videoPublishedDate, true);

                            String videoChannelTitle = "", videoDuration = "", videoViewCount = "";
                            if (!snippetObject.isNull("channelTitle")) {
                                videoChannelTitle = snippetObject.getString("channelTitle");
                            }
                            // A missing or null duration leaves the field empty. A present
                            // duration is reformatted by DateParser.
                            if (!contentDetailsObject.isNull("duration")) {
                                videoDuration = contentDetailsObject.getString("duration");
                                if (!TextUtils.isEmpty(videoDuration)) {
                                    videoDuration = DateParser.formatDuration(videoDuration);
                                    String[] split = TextUtils.split(videoDuration, "\\:");
                                    // A leading zero on the first part is dropped from the whole
                                    // string, so "05:12" becomes "5:12". If formatting returns an
                                    // empty string, split() gives no parts, this line throws, and
                                    // the item is skipped.
                                    if (split[0].startsWith("0")) {
                                        videoDuration = videoDuration.substring(1);
                                    }
                                } else {
                                    videoDuration = "";
                                }
                            }
                            // getString() throws when "viewCount" is missing, so such a video is
                            // dropped from the list, whereas a missing channel title or duration
                            // only leaves that field empty.
                            videoViewCount = statisticsObject.getString("viewCount");
                            if (!TextUtils.isEmpty(videoViewCount)) {
                                try {
                                    // If formatting fails, the raw count string from the response
                                    // is kept.
                                    videoViewCount = AppUtils.formatCount(myFormatter, videoViewCount);
                                } catch (Exception e) {
                                    Timber.d("fetchVideoDetails(1) error= %s", e.getMessage());
                                }
                            } else {
                                videoViewCount = "";
                            }

                            // add video to list
                            videos.add(new YoutubeVideo(
                                    videoId,
                                    videoTitle,
                                    videoPublishedDate,
                                    videoPublishedDateMillis,
                                    videoChannelTitle,
                                    videoDuration,
                                    videoViewCount,
                                    videoEncodedImage)
                            );
                        } catch (Exception e) {
                            Timber.d("fetchVideoDetails(2): error= %s", e.getMessage());
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    if (response != null)
                        response.body().close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}

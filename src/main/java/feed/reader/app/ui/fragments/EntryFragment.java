/*
 * Takes the entry id from its arguments, reads the row again from a raw SQL join of entries and
 * feed on each reload, and renders the content in a WebView wrapped in a small HTML page. Links
 * tapped in the WebView never load inside it: they and the browser menu item leave through
 * openUrl. A long-pressed image goes to saveImage, which either enqueues a DownloadManager
 * download or parks the address in pendingImageUrl until onPermissionResult.
 */
package feed.reader.app.ui.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import org.jsoup.Jsoup;

import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import timber.log.Timber;

import org.jumborss.worldnews.R;

/**
 * One page of the article pager: the stored entry's title, feed, date and content, the content
 * in the font size of the preference entry_detail_font_size. Its menu shares the entry and opens
 * it in the browser. The browser (1000) and the links of the content (1500) are started from the
 * activity, which reloads the page when they return; a long press on an image of the content
 * saves it, asking first for the storage permission (400), whose answer the activity hands to
 * onPermissionResult.
 */
public class EntryFragment extends Fragment {
    /**
     * 0 when the fragment has no arguments; reload then queries for _id 0.
     */
    private int entryId;
    /**
     * title, url and imageUrl keep the last found row, since reload assigns them only when the
     * query returns one; the menu reads them.
     */
    private String title;
    private String url;
    private String imageUrl;
    /**
     * One waiting image: a second long press before the permission answer replaces it.
     */
    private String pendingImageUrl;

    private TextView titleView;
    private TextView feedTitleView;
    private TextView dateView;
    private WebView contentView;

    public EntryFragment() {
    }

    public static EntryFragment newInstance(int entryId) {
        EntryFragment fragment = new EntryFragment();
        Bundle args = new Bundle();
        args.putInt("entry_id", entryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            entryId = getArguments().getInt("entry_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entry, container, false);
        titleView = view.findViewById(R.id.entry_title);
        feedTitleView = view.findViewById(R.id.entry_feed_title);
        dateView = view.findViewById(R.id.entry_date);
        contentView = view.findViewById(R.id.entry_content);

        contentView.setWebViewClient(new WebViewClient() {
            // Returning true keeps the WebView from navigating; every link leaves through openUrl
            // with request code 1500.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String link) {
                openUrl(link, 1500);
                return true;
            }
        });
        contentView.setOnLongClickListener(v -> {
            // IMAGE_TYPE is a bare image and SRC_IMAGE_ANCHOR_TYPE an image inside a link;
            // getExtra gives the image address for both, and returning false leaves other long
            // presses to the WebView.
            WebView.HitTestResult result = contentView.getHitTestResult();
            if (result != null && (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                    || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                saveImage(result.getExtra());
                return true;
            }
            return false;
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here because the views reload fills are assigned in onCreateView.
        reload();
    }

    /**
     * Reads the entry from the database again and shows it.
     */
    public void reload() {
        // The activity may call this before the view exists or after the fragment is detached.
        if (getActivity() == null || contentView == null) {
            return;
        }

        String feedTitle = null, date = null, content = null;
        long dateMillis = 0;
        // The id is bound as a parameter and the cursor is closed by try-with-resources; an error
        // leaves the defaults and the page still renders.
        try (Cursor cursor = ReaderDatabase.getInstance(getActivity()).getDatabase().rawQuery(
                "SELECT entries.title, feed.title, entries.date, entries.date_millis, entries.content, entries.excerpt,"
                        + " entries.url, entries.image_url FROM entries LEFT JOIN feed ON (feed_id = feed._id)"
                        + " WHERE entries._id = ?", new String[]{String.valueOf(entryId)})) {
            if (cursor.moveToFirst()) {
                title = cursor.getString(0);
                feedTitle = cursor.getString(1);
                date = cursor.getString(2);
                dateMillis = cursor.getLong(3);
                // Example: content null or "" with excerpt "Short" shows "Short".
                content = TextUtils.isEmpty(cursor.getString(4)) ? cursor.getString(5) : cursor.getString(4);
                url = cursor.getString(6);
                imageUrl = cursor.getString(7);
            }
        } catch (Exception e) {
            Timber.d("reload() error= %s", e.getMessage());
        }

        // Jsoup text() strips tags and decodes entities, so "A &amp; <b>B</b>" shows as "A & B".
        titleView.setText(title != null ? Jsoup.parse(title).text() : "");
        feedTitleView.setText(feedTitle != null ? Jsoup.parse(feedTitle).text() : "");
        // date_millis 0 falls back to the stored date text.
        dateView.setText(dateMillis != 0
                ? DateUtils.formatDateTime(getActivity(), dateMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
                : date);

        int zoom = getFontZoom();
        // Example: zoom 120 gives 22 × 120 / 100 = 26.4 sp for the title, and the WebView text
        // scales by the same 120%.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f * zoom / 100f);
        contentView.getSettings().setTextZoom(zoom);
        // The entry url as base URL resolves relative links and images in the content; the style
        // keeps media within the screen width.
        contentView.loadDataWithBaseURL(url,
                "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                        + "<style>img,video,iframe{max-width:100%;height:auto}</style></head><body>"
                        + (content != null ? content : "") + "</body></html>",
                "text/html", "UTF-8", null);
    }

    /** The text zoom, in percent, of the font size preference (an index into pref_font_size_titles). */
    private int getFontZoom() {
        int[] zooms = getResources().getIntArray(R.array.entry_font_size_zoom);
        try {
            int index = Integer.parseInt(AppPreferences.getEntryDetailFontSize(getActivity()));
            // Clamped: if the array held five values, index 7 would read the last and -2 the
            // first; a non-number, null included, gives 100.
            return zooms[Math.max(0, Math.min(index, zooms.length - 1))];
        } catch (NumberFormatException e) {
            return 100;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share:
                // Nothing is shared when the entry has no url.
                if (getActivity() != null && !TextUtils.isEmpty(url)) {
                    Bundle bundle = AppUtils.buildShareBundle(title, url, imageUrl, url, getString(R.string.scheme_my_app));
                    AppUtils.showShareDialog(getActivity(), getActivity().getSupportFragmentManager(), bundle);
                }
                return true;

            case R.id.menu_open_in_browser:
                openUrl(url, 1000);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a link in another app; the activity is told when it returns (requestCode).
     */
    private void openUrl(String link, int requestCode) {
        if (getActivity() == null || TextUtils.isEmpty(link)) {
            return;
        }
        try {
            // Started from the activity, so the result and the request code reach its
            // onActivityResult; the catch covers a link no app can open.
            getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), requestCode);
        } catch (Exception e) {
            Timber.d("openUrl() error= %s", e.getMessage());
        }
    }

    /**
     * Downloads an image of the content into the Downloads folder. Before Android 10 this needs the
     * storage permission: without it the image waits for onPermissionResult.
     */
    private void saveImage(String link) {
        if (getActivity() == null || TextUtils.isEmpty(link)) {
            return;
        }
        // Q is Android 10; below it a missing permission parks the link and asks, returning before
        // any download.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !AppUtils.hasWriteStoragePermission(getActivity())) {
            pendingImageUrl = link;
            AppUtils.requestWriteStoragePermission(getActivity());
            return;
        }
        try {
            Uri uri = Uri.parse(link);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Example: .../pics/photo.jpg?w=1 is saved as photo.jpg, since the last path segment
            // excludes the query; an address without one gets "image".
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    TextUtils.isEmpty(uri.getLastPathSegment()) ? "image" : uri.getLastPathSegment());
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            ((DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            Toast.makeText(getActivity(), R.string.entry_image_saving, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Timber.d("saveImage() error= %s", e.getMessage());
        }
    }

    /**
     * The answer to the storage permission request: a granted permission saves the waiting image.
     */
    public void onPermissionResult(boolean granted) {
        String link = pendingImageUrl;
        // Cleared before saving, so a repeated answer finds nothing; saveImage returns at once on
        // a null link.
        pendingImageUrl = null;
        if (granted) {
            saveImage(link);
        } else if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.entry_storage_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }
}

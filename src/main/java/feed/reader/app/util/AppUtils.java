package feed.reader.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import timber.log.Timber;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Locale;

import feed.reader.app.AppSettings;
import feed.reader.app.MyApplication;
import feed.reader.app.enums.Theme;
import feed.reader.app.ui.ExploreActivity;
import feed.reader.app.ui.SettingsActivity;
import feed.reader.app.ui.YoutubePlayerActivity;
import feed.reader.app.ui.YoutubeSearchActivity;
import feed.reader.app.ui.fragments.ShareLinkDialogFragment;
import feed.reader.app.ui.fragments.ShareTextDialogFragment;
import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;

/**
 * Helpers shared by the app's screens and services.
 */
public class AppUtils {

    public static boolean contains(String value, String[] values) {
        for (String v : values) {
            if (v.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** The text of a file in the app's assets. */
    public static String readAssetFile(Context context, String fileName) throws IOException {
        try (InputStream in = context.getAssets().open(fileName)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /** The device's country code, upper case as in the assets ("US"). */
    public static String getCountryId() {
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    public static boolean isOreoOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static void onAppResume() {
        MyApplication.getInstance().setInForeground(true);
    }

    public static void onAppPause() {
        MyApplication.getInstance().setInForeground(false);
    }

    /** The arguments of the share dialogs. */
    public static Bundle buildShareBundle(String subject, String body, String image, String url, String scheme) {
        Bundle bundle = new Bundle();
        bundle.putString("shareSubject", subject);
        bundle.putString("shareBody", body);
        bundle.putString("shareImage", image);
        bundle.putString("shareUrl", url);
        bundle.putString("shareScheme", scheme);
        return bundle;
    }

    /** Shows the share dialog for a bundle of buildShareBundle; a bundle without subject shares its text as the app. */
    public static void showShareDialog(Activity activity, FragmentManager fm, Bundle bundle) {
        if (TextUtils.isEmpty(bundle.getString("shareSubject"))) {
            ShareTextDialogFragment.newInstance(bundle).show(fm, "share_dialog");
        } else {
            ShareLinkDialogFragment.newInstance(bundle).show(fm, "share_dialog");
        }
    }

    /** A large or extra-large screen. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Immersive full screen (SYSTEM_UI_FLAG_IMMERSIVE) needs KitKat. */
    public static boolean supportsImmersiveMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** The pull-to-refresh colours of the applied theme, as colour resources: the arrow (true) or its disc (false). */
    public static int getRefreshColor(Context context, boolean schemeColor) {
        Theme theme = getAppliedTheme(context, false);
        if (schemeColor) {
            return theme == Theme.LIGHT ? R.color.theme_blue : theme.getColorResId();
        }
        return theme == Theme.DARK ? R.color.theme_light : android.R.color.white;
    }

    /** Called by every screen on resume; the app keeps no status beyond its foreground state, which is logged here. */
    public static void checkAppStatus(Activity activity) {
        Timber.d("checkAppStatus() %s inForeground= %s", activity.getClass().getSimpleName(),
                MyApplication.getInstance().isInForeground());
    }

    /** OPML files are picked and created through the storage access framework (API 19). */
    public static boolean isOpmlSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasReadStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Request code 401: the host imports the OPML file once granted. */
    public static void requestReadStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 401);
    }

    /** Request code 400: the host exports the OPML file once granted. */
    public static void requestWriteStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 400);
    }

    /** The charset named in the Content-Type header, or "" when there is none. */
    public static String getCharset(Headers headers) {
        String contentType = headers == null ? null : headers.get("Content-Type");
        MediaType type = contentType == null ? null : MediaType.parse(contentType);
        return type == null || type.charset() == null ? "" : type.charset().name();
    }

    /** A web address, with or without its scheme ("example.com/feed.xml"). */
    public static boolean isValidUrl(String url) {
        return !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url.trim()).matches();
    }

    /** GETs a JSON object; null on any failure. Blocks, so it runs off the UI thread. */
    public static JSONObject fetchJson(String url, int connectSeconds, int readSeconds) {
        Response response = null;
        try {
            response = NetworkUtils.buildHttpClient(MyApplication.getInstance().getHttpClient(), false, connectSeconds, readSeconds)
                    .newCall(new Request.Builder().url(url).build()).execute();
            return response.isSuccessful() ? new JSONObject(response.body().string()) : null;
        } catch (Exception e) {
            Timber.d("fetchJson() error= %s", e.getMessage());
            return null;
        } finally {
            if (response != null) response.close();
        }
    }

    /** The device locale as "ll_CC" (e.g. "en_US"). */
    public static String getDeviceLocale() {
        return Locale.getDefault().toString();
    }

    /** A locale id ("en" or "en_US") matches the device locale by language, and by country when it names one. */
    public static boolean localeEquals(String deviceLocale, String id) {
        String[] device = deviceLocale.split("[_-]");
        String[] wanted = id.split("[_-]");
        return device[0].equalsIgnoreCase(wanted[0])
                && (wanted.length < 2 || (device.length > 1 && device[1].equalsIgnoreCase(wanted[1])));
    }

    public static void hideKeyboard(View view, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Results per page of the YouTube lists (the API allows 0 to 50). */
    private static final int YOUTUBE_PAGE_SIZE = 10;

    /** A YouTube Data API request for the resource, with its key. */
    private static Uri.Builder youtubeRequest(String resource, String part) {
        return Uri.parse(AppSettings.getYoutubeApiUrl()).buildUpon().appendPath(resource)
                .appendQueryParameter("part", part)
                .appendQueryParameter("key", AppSettings.getYoutubeApiKey());
    }

    /** Adds the page size, and the page token when a further page is loaded. */
    private static String youtubePage(Uri.Builder request, String pageToken, boolean loadMore) {
        request.appendQueryParameter("maxResults", String.valueOf(YOUTUBE_PAGE_SIZE));
        if (loadMore && !TextUtils.isEmpty(pageToken)) {
            request.appendQueryParameter("pageToken", pageToken);
        }
        return request.build().toString();
    }

    /** Searches channels or playlists; the ids are read from items[].id.channelId or .playlistId. */
    public static String buildSearchUrl(String query, String pageToken, boolean loadMore, boolean isChannel) {
        return youtubePage(youtubeRequest("search", "id")
                .appendQueryParameter("type", isChannel ? "channel" : "playlist")
                .appendQueryParameter("q", query), pageToken, loadMore);
    }

    /** Searches videos; the ids are read from items[].id.videoId. */
    public static String buildSearchUrl(String query, String pageToken, boolean loadMore) {
        return youtubePage(youtubeRequest("search", "id")
                .appendQueryParameter("type", "video")
                .appendQueryParameter("q", query), pageToken, loadMore);
    }

    /** The channels of the comma-separated ids, with their subscriber and video counts when withStatistics. */
    public static String channelDetailsUrl(String ids, boolean withStatistics) {
        return youtubeRequest("channels", withStatistics ? "snippet,statistics" : "snippet")
                .appendQueryParameter("id", ids).build().toString();
    }

    /** The playlists of the comma-separated ids, with their item counts when withDetails. */
    public static String playlistDetailsUrl(String ids, boolean withDetails) {
        return youtubeRequest("playlists", withDetails ? "snippet,contentDetails" : "snippet")
                .appendQueryParameter("id", ids).build().toString();
    }

    /** A channel's videos, newest first; the ids are read from items[].id.videoId. */
    public static String getChannelVideosUrl(String channelId, String pageToken, boolean loadMore) {
        return youtubePage(youtubeRequest("search", "id")
                .appendQueryParameter("channelId", channelId)
                .appendQueryParameter("type", "video")
                .appendQueryParameter("order", "date"), pageToken, loadMore);
    }

    /** A playlist's videos in its order; the ids are read from items[].contentDetails.videoId. */
    public static String getPlaylistVideosUrl(String playlistId, String pageToken, boolean loadMore) {
        return youtubePage(youtubeRequest("playlistItems", "contentDetails")
                .appendQueryParameter("playlistId", playlistId), pageToken, loadMore);
    }

    /** Title, date, thumbnails, duration and view count of the comma-separated video ids. */
    public static String buildVideoDetailsUrl(String ids) {
        return youtubeRequest("videos", "snippet,contentDetails,statistics")
                .appendQueryParameter("id", ids).build().toString();
    }

    /** The feed search for words, a site or a feed address; its JSON lists "results". */
    public static String buildFeedUrl(String query, int count) {
        return Uri.parse(AppSettings.getFeedSearchUrl()).buildUpon().appendPath("search").appendPath("feeds")
                .appendQueryParameter("query", query)
                .appendQueryParameter("count", String.valueOf(count)).build().toString();
    }

    /** The icon list of a website; its JSON lists "icons" with their "url". */
    public static String buildIconsLookupUrl(String siteUrl) {
        return Uri.parse(AppSettings.getIconServiceUrl()).buildUpon().appendPath("allicons.json")
                .appendQueryParameter("url", siteUrl).build().toString();
    }

    /** The 64 px favicon image of a website. */
    public static String getIconUrl(String siteUrl) {
        return Uri.parse(AppSettings.getIconServiceUrl()).buildUpon().appendPath("icon")
                .appendQueryParameter("url", siteUrl)
                .appendQueryParameter("size", "64").build().toString();
    }

    /** A count from the YouTube Data API ("1234567") in the given format ("1,234,567"); throws on a non-number. */
    public static String formatCount(DecimalFormat format, String count) {
        return format.format(Long.parseLong(count.trim()));
    }

    /** The URL of a video's thumbnail in its API snippet, else the one YouTube serves for the id. */
    public static String getThumbnailUrl(JSONObject snippet, String videoId) {
        JSONObject thumbnails = snippet.optJSONObject("thumbnails");
        for (String size : new String[]{"medium", "high", "default"}) {
            JSONObject thumbnail = thumbnails == null ? null : thumbnails.optJSONObject(size);
            if (thumbnail != null && !TextUtils.isEmpty(thumbnail.optString("url"))) {
                return thumbnail.optString("url");
            }
        }
        return "https://i.ytimg.com/vi/" + videoId + "/mqdefault.jpg";
    }

    /** Plays a video: option 0 (pref youtube_player_options) in the app's player, else in the YouTube app or on the web. */
    public static void playYoutubeVideo(Activity activity, String videoId, int playerOption) {
        try {
            if (playerOption == 0) {
                activity.startActivity(new Intent(activity, YoutubePlayerActivity.class).putExtra("video_id", videoId));
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            Timber.d("playYoutubeVideo() error= %s", e.getMessage());
        }
    }

    public static String getChannelUrl(String channelId) {
        return "https://www.youtube.com/channel/" + channelId;
    }

    public static String getPlaylistUrl(String playlistId) {
        return "https://www.youtube.com/playlist?list=" + playlistId;
    }

    /** Keeps the screen on while the player shows. */
    public static void applyWindowFlags(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void restoreWindowFlags(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void showErrorMessage(Activity activity, String message, boolean finish) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        if (finish) {
            activity.finish();
        }
    }

    /** Aims the intent at the package when that app is installed. */
    public static void setPackageIfInstalled(Activity activity, Intent intent, String packageName) {
        if (activity.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
            intent.setPackage(packageName);
        }
    }

    /** The theme's placeholder drawable for images that load, shown while loading and when loading fails. */
    public static int getPlaceholderResId(Context context) {
        return isDarkTheme(context) ? R.drawable.placeholder_dark : R.drawable.placeholder_light;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** Layout direction and relative (start/end) drawables came with Jelly Bean MR1. */
    public static boolean hasRtlSupport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static void showToast(Context context, String text, boolean longToast) {
        Toast.makeText(context, text, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    private static Intent buildSendIntent(Bundle data) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, data.getString("shareSubject"));
        intent.putExtra(Intent.EXTRA_TEXT, data.getString("shareBody"));
        return intent;
    }

    /** Shares the bundle's subject and body through the system chooser. */
    public static void shareWithChooser(Activity activity, Bundle data) {
        activity.startActivity(Intent.createChooser(buildSendIntent(data), activity.getString(R.string.share)));
    }

    /** Shares the bundle's subject and body straight to one app, or through the chooser when that app is missing. */
    public static void shareToApp(Activity activity, Bundle data, String packageName) {
        try {
            activity.startActivity(buildSendIntent(data).setPackage(packageName));
        } catch (ActivityNotFoundException e) {
            shareWithChooser(activity, data);
        }
    }

    /** Facebook takes a link alone: the body's link goes to its app, or to its web share page when the app is missing. */
    public static void shareToFacebook(Activity activity, Bundle data, String packageName) {
        String link = data.getString("shareBody", "");
        try {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(packageName);
            activity.startActivity(intent.putExtra(Intent.EXTRA_TEXT, link));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(link))));
        }
    }

    /**
     * The long dynamic link of a share bundle: its deep link is the bundle's url under its scheme
     * (scheme://host/path, as the app's VIEW filters read it), or the body's link when it has none.
     */
    public static Uri buildShareUri(Bundle data) {
        String url = data.getString("shareUrl", "");
        String scheme = data.getString("shareScheme", "");
        String deepLink;
        if (TextUtils.isEmpty(url)) {
            deepLink = data.getString("shareBody", "");
        } else if (TextUtils.isEmpty(scheme)) {
            deepLink = url;
        } else {
            deepLink = scheme + "://" + url.replaceFirst("^https?://", "");
        }
        return new Uri.Builder().scheme("https").authority(AppSettings.getDynamicLinkDomain()).path("/")
                .appendQueryParameter("link", deepLink)
                .appendQueryParameter("apn", MyApplication.getInstance().getPackageName())
                .build();
    }

    /** Asks the URL shortener for a short link; the answer holds it under "id". Null on any failure. */
    public static JSONObject shortenUrl(String longUrl) {
        try {
            JSONObject body = new JSONObject().put("longUrl", longUrl);
            Request request = new Request.Builder().url(AppSettings.getUrlShortenerUrl())
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                    .build();
            try (Response response = MyApplication.getInstance().getHttpClient().newCall(request).execute()) {
                return response.isSuccessful() && response.body() != null ? new JSONObject(response.body().string()) : null;
            }
        } catch (Exception e) {
            Timber.d("shortenUrl() error= %s", e.getMessage());
            return null;
        }
    }

    /** Marks whether the activity is the one recreated when the theme changes (MainActivity); its base applies the theme from it. */
    public static void setRecreateFlag(Activity activity, boolean recreate) {
        activity.getIntent().putExtra("recreate", recreate);
    }

    public static boolean isRecreateFlag(Activity activity) {
        return activity.getIntent().getBooleanExtra("recreate", false);
    }

    /** The theme the screens are shown in: read from pref theme_app once, and again by the activity recreated for a new theme. */
    private static Theme appliedTheme;

    private static Theme getAppliedTheme(Context context, boolean reload) {
        if (appliedTheme == null || reload) {
            try {
                appliedTheme = Theme.valueOf(AppPreferences.getAppTheme(context));
            } catch (Exception e) {
                appliedTheme = Theme.LIGHT;
            }
        }
        return appliedTheme;
    }

    /** Sets the activity's style for the saved theme; called before the activity creates its views. */
    public static void applyTheme(Activity activity, boolean recreate) {
        switch (getAppliedTheme(activity, recreate)) {
            case DARK:
                activity.setTheme(R.style.AppTheme_Dark);
                break;
            case BLUE:
                activity.setTheme(R.style.AppTheme_Blue);
                break;
            case GREEN:
                activity.setTheme(R.style.AppTheme_Green);
                break;
            default:
                activity.setTheme(R.style.AppTheme_Light);
                break;
        }
    }

    /** The LIGHT theme: light toolbar and window. */
    public static boolean isLightTheme(Context context) {
        return getAppliedTheme(context, false) == Theme.LIGHT;
    }

    /** The DARK theme: dark toolbar and window. */
    public static boolean isDarkTheme(Context context) {
        return getAppliedTheme(context, false) == Theme.DARK;
    }

    /** Tints a toolbar item's icon to the toolbar's text colour: dark on the LIGHT theme, else white. */
    public static void tintMenuItem(Context context, MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, ContextCompat.getColor(context,
                    isLightTheme(context) ? R.color.toolbar_text_light_theme : android.R.color.white));
            item.setIcon(icon);
        }
    }

    /** Opens a web address in the app that handles it (a browser). */
    public static void openInBrowser(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Timber.d("openInBrowser() error= %s", e.getMessage());
        }
    }

    public static void openSettings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    /** The Add screen, with its YouTube tabs when youtube is true; MainActivity refreshes the YouTube section on its result (2500). */
    public static void openSubscriptions(Activity activity, boolean youtube) {
        activity.startActivityForResult(new Intent(activity, ExploreActivity.class).putExtra("YOUTUBE_VIDEO_LIST", youtube), 2500);
    }

    /** The YouTube video search screen. */
    public static void openSearch(Activity activity) {
        activity.startActivity(new Intent(activity, YoutubeSearchActivity.class));
    }

    /** A home-screen shortcut: the Add screen for the label R.string.add, else the main screen. */
    public static void addShortcut(Activity activity, String label, boolean duplicate) {
        Class<?> target = label.equals(activity.getString(R.string.add)) ? ExploreActivity.class : OnlineActivity.class;
        pinShortcut(activity, label, new Intent(activity, target), duplicate);
    }

    /** A home-screen shortcut to the YouTube video search. */
    public static void addYoutubeShortcut(Activity activity) {
        pinShortcut(activity, activity.getString(R.string.nav_drawer_youtube), new Intent(activity, YoutubeSearchActivity.class), false);
    }

    private static void pinShortcut(Activity activity, String label, Intent target, boolean duplicate) {
        target.setAction(Intent.ACTION_MAIN);
        ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(activity, label).setShortLabel(label)
                .setIcon(IconCompat.createWithResource(activity, R.mipmap.ic_launcher)).setIntent(target).build();
        if (isOreoOrAbove()) {
            ShortcutManagerCompat.requestPinShortcut(activity, info, null);
        } else {
            // launchers before Oreo add the shortcut from this broadcast, which also says whether a copy may be added again
            Intent install = ShortcutManagerCompat.createShortcutResultIntent(activity, info)
                    .setAction("com.android.launcher.action.INSTALL_SHORTCUT").putExtra("duplicate", duplicate);
            activity.sendBroadcast(install);
        }
    }

    /** Held while the settings screen is in the foreground. */
    private static boolean locked;

    public static synchronized void acquireLock() {
        locked = true;
    }

    public static synchronized void releaseLock() {
        locked = false;
    }

    /** Applies the display preferences to the activity's window: hardware acceleration (pref hardware_acceleration). */
    public static void applyDisplaySettings(Activity activity) {
        if (AppPreferences.isHardwareAccelerated(activity)) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    /** The MD5 of a bitmap's pixels, in hex. */
    public static String hashBitmap(Bitmap bitmap) throws NoSuchAlgorithmException {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(buffer.array())));
    }
}

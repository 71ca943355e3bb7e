/*
 * Runs a feed sync as an immediate job: onRunJob turns the extras into a list of feeds, and
 * syncFeeds, which PeriodicSyncJob also calls with id -1, downloads and parses each one, trims the
 * store, then broadcasts and notifies. The syncing flag, favicon flag and last unread count live
 * in AppPreferences and are shared with every other reader of them.
 */
package feed.reader.app.sync;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import org.jumborss.worldnews.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import feed.reader.app.MyApplication;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Article;
import feed.reader.app.parser.XmlFeedParser;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.NetworkUtils;
import feed.reader.app.util.NotificationHelper;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import timber.log.Timber;

/**
 * Syncs now: one feed, the feeds of one category, or every feed (category 1, all items, and 2,
 * bookmarks), as the extras "id" and "is_category" say.
 */
public class InstantSyncJob extends Job {

    public static final String TAG = "instant_sync_job";

    /**
     * A fixed id, so each new-articles notification replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 1;

    public static void schedule(PersistableBundleCompat extras) {
        new JobRequest.Builder(TAG)
                .setExtras(extras)
                .startNow()
                .build()
                .schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        // With no extras the defaults, id 1 as a category, select every feed.
        long id = params.getExtras().getLong("id", 1);
        boolean isCategory = params.getExtras().getBoolean("is_category", true);
        ReaderDatabase database = ReaderDatabase.getInstance(getContext());
        List<Article> feeds = new ArrayList<>();
        if (isCategory && (id == 1 || id == 2)) {
            feeds = database.getAllFeeds();
        } else if (isCategory) {
            feeds = database.getFeedsByCategory(id);
        } else {
            // An unknown feed id leaves the list empty; syncFeeds still broadcasts start and
            // finish.
            Article feed = database.getFeed(id);
            if (feed != null) {
                feeds.add(feed);
            }
        }
        syncFeeds(getContext(), feeds, id);
        return Result.SUCCESS;
    }

    /**
     * Fetches and stores each feed, trims the store to its limit and tells the screens, which
     * listen for "SYNC_START" and "SYNC_FINISH" with the synced "id", and the user, when there
     * are new unread articles. A feed that fails is skipped.
     */
    static void syncFeeds(Context context, List<Article> feeds, long id) {
        // Set before SYNC_START and cleared in finally, so it is reset even when an exception
        // leaves the try block.
        AppPreferences.setSyncing(context, true);
        sendBroadcast(context, "SYNC_START", id);
        try {
            OkHttpClient client = NetworkUtils.buildHttpClient(MyApplication.getInstance().getHttpClient(), true, 10, 10);
            XmlFeedParser parser = new XmlFeedParser();
            for (Article feed : feeds) {
                // try-with-resources closes each response, also when continue skips it.
                try (Response response = client.newCall(new Request.Builder().url(feed.getUrl()).build()).execute()) {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        Timber.d("syncFeeds() %s answered %d", feed.getUrl(), response.code());
                        continue;
                    }
                    // Example: a Content-Type of text/xml; charset=UTF-8 passes the name UTF-8 and
                    // false, while plain text/xml passes null and true.
                    MediaType type = body.contentType();
                    Charset charset = type == null ? null : type.charset();
                    // Without a charset in the header, the parser takes the document's own declaration.
                    parser.parseFeed(context, feed.getId(), feed.getUrl(), body.byteStream(),
                            charset == null ? null : charset.name(), charset == null);
                } catch (Exception e) {
                    // Caught per feed, so one bad URL or parse error doesn't stop the others.
                    Timber.d("syncFeeds() error= %s feedUrl= %s", e.getMessage(), feed.getUrl());
                }
            }
            // Runs once after all feeds; an exception from building the client or parser skips it
            // along with the loop.
            ReaderDatabase.getInstance(context).deleteExcessEntries(context);
        } catch (Exception e) {
            Timber.d("syncFeeds() error= %s", e.getMessage());
        } finally {
            // The finally steps run whatever happened above, and the notification is posted before
            // SYNC_FINISH reaches the screens.
            AppPreferences.setSyncing(context, false);
            AppPreferences.setFindFavicon(context, true);
            notifyNewEntries(context);
            sendBroadcast(context, "SYNC_FINISH", id);
        }
    }

    private static void sendBroadcast(Context context, String action, long id) {
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(new Intent(action).putExtra("id", id).setPackage(context.getPackageName()));
    }

    private static void notifyNewEntries(Context context) {
        if (!AppPreferences.isNotificationEnabled(context)) {
            return;
        }
        int unread = ReaderDatabase.getInstance(context).countUnreadEntries(false);
        int last = AppPreferences.getLastUnreadCount(context);
        // Example: last 10 and unread 15 posts "5" and stores 15; if unread is 15 or less, nothing
        // is posted and the stored count stays as it was.
        if (unread > last) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the launcher
            // intent across syncs.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launcher,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationHelper helper = new NotificationHelper(context);
            String text = context.getString(R.string.notification_new_articles, unread - last);
            helper.notify(NOTIFICATION_ID, helper.buildNotification(pendingIntent, text, true));
            AppPreferences.setLastUnreadCount(context, unread);
        }
    }
}

package feed.reader.app.sync;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import feed.reader.app.MyApplication;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Article;
import feed.reader.app.util.AppPreferences;

/**
 * The background sync of every feed that updates automatically, at the interval the settings
 * give ("synchronization": SYNC_ENABLE, WIFI_ONLY, or off).
 */
public class PeriodicSyncJob extends Job {

    public static final String TAG = "periodic_sync_job";

    /** Minutes between syncs unless the settings say otherwise. */
    public static final String DEFAULT_INTERVAL = "60";

    /** Schedules the job from the settings, replacing the one before, or cancels it. */
    public static void schedule() {
        Context context = MyApplication.getInstance();
        if (!AppPreferences.isAutoSync(context)) {
            JobManager.instance().cancelAllForTag(TAG);
            return;
        }
        long minutes = Long.parseLong(AppPreferences.getSyncIntervalMinutes(context));
        boolean wifiOnly = "WIFI_ONLY".equals(AppPreferences.getSynchronization(context));
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(minutes))
                .setRequiredNetworkType(wifiOnly ? JobRequest.NetworkType.UNMETERED : JobRequest.NetworkType.CONNECTED)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        List<Article> feeds = new ArrayList<>();
        for (Article feed : ReaderDatabase.getInstance(getContext()).getAllFeeds()) {
            if (feed.isAutoUpdate()) {
                feeds.add(feed);
            }
        }
        InstantSyncJob.syncFeeds(getContext(), feeds, -1);
        return Result.SUCCESS;
    }
}

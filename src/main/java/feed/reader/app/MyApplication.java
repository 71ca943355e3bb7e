package feed.reader.app;

import android.app.Application;

import com.evernote.android.job.JobManager;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import feed.reader.app.database.FeedDatabase;
import feed.reader.app.sync.InstantSyncJob;
import feed.reader.app.sync.PeriodicSyncJob;
import okhttp3.OkHttpClient;
import timber.log.Timber;

/**
 * The application: the database with its first-run content, the sync jobs, the shared HTTP
 * client, the image loader, and whether one of the app's screens is in the foreground.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    private OkHttpClient httpClient;
    private boolean inForeground;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        httpClient = new OkHttpClient();
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(new OkHttp3Downloader(httpClient)).build());
        } catch (IllegalStateException e) {
            Timber.d("Picasso already set up: %s", e.getMessage());
        }

        FeedDatabase.initializeDatabase2(this);
        FeedDatabase.truncateYoutubeVideoTable2(this);

        JobManager.create(this).addJobCreator(tag -> {
            switch (tag) {
                case InstantSyncJob.TAG:
                    return new InstantSyncJob();
                case PeriodicSyncJob.TAG:
                    return new PeriodicSyncJob();
                default:
                    return null;
            }
        });
        PeriodicSyncJob.schedule();
    }

    /** The client every request starts from; NetworkUtils.buildHttpClient derives from it. */
    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }
}

package feed.reader.app;

import android.app.Application;

import com.evernote.android.job.JobManager;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import feed.reader.app.database.FeedDatabase;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Article;
import feed.reader.app.models.Setting;
import feed.reader.app.models.Source;
import feed.reader.app.sync.InstantSyncJob;
import feed.reader.app.sync.PeriodicSyncJob;
import feed.reader.app.util.AppPreferences;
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

        FeedDatabase.initializeDatabase(this);
        FeedDatabase.truncateYoutubeVideoTable(this);
        startSession();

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

    /**
     * A new process starts a new session: no sync runs yet, and each category, feed and YouTube
     * channel or playlist refreshes once again when it is first shown.
     */
    private void startSession() {
        AppPreferences.setSyncing(this, false);
        ReaderDatabase database = ReaderDatabase.getInstance(this);
        for (Setting category : database.getAllCategories()) {
            AppPreferences.setCategoryRefreshed(this, category.getId(), false);
        }
        for (Article feed : database.getAllFeeds()) {
            AppPreferences.setFeedRefreshed(this, feed.getId(), false);
        }
        for (Source type : database.getYoutubeTypes("SELECT * FROM youtube_type")) {
            AppPreferences.setVideoTypeRefreshed(this, type.getId(), false);
        }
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

package feed.reader.app;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;

import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;

import org.jumborss.worldnews.R;

/**
 * The rate-the-app dialog: each show counts a launch, and the dialog comes once the app has been
 * launched often enough over enough days, until the user rates it or declines for good.
 */
public class AppRater {

    private static final long LAUNCHES_UNTIL_PROMPT = 5;
    private static final long DAYS_UNTIL_PROMPT = 3;

    private final Activity activity;

    public AppRater(Activity activity) {
        this.activity = activity;
    }

    /** Counts a launch and shows the dialog when it is due, or at once when force is true. */
    public void show(boolean force) {
        if (AppPreferences.isDisableAppRater(activity) && !force) {
            return;
        }
        long launchCount = AppPreferences.getAppRaterLaunchCount(activity) + 1;
        AppPreferences.setAppRaterLaunchCount(activity, launchCount);

        long firstLaunch = AppPreferences.getAppRaterDateFirstLaunch(activity);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            AppPreferences.setAppRaterDateFirstLaunch(activity, firstLaunch);
        }

        if (force || (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DateUtils.DAY_IN_MILLIS)) {
            showDialog();
        }
    }

    private void showDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_app)
                .setMessage(activity.getString(R.string.rate_app_message, activity.getString(R.string.app_name)))
                .setPositiveButton(R.string.rate_app, (dialog, which) -> {
                    AppPreferences.setDisableAppRater(activity, true);
                    AppUtils.openInBrowser(activity, "market://details?id=" + activity.getPackageName());
                })
                .setNeutralButton(R.string.rate_app_later, (dialog, which) -> {
                    // ask again after as many launches and days as the first time
                    AppPreferences.setAppRaterLaunchCount(activity, 0);
                    AppPreferences.setAppRaterDateFirstLaunch(activity, System.currentTimeMillis());
                })
                .setNegativeButton(R.string.rate_app_never, (dialog, which) -> AppPreferences.setDisableAppRater(activity, true))
                .show();
    }
}

/*
 * Wraps the app's default SharedPreferences in static getters and setters, each tied to one fixed
 * key or to a key built from a fixed prefix plus an id. Every accessor opens the store through
 * getPreferences and wraps the call in try/catch. Any exception is logged through Timber at debug
 * level; a getter then returns a hard-coded fallback, and a setter drops the write. Writes use
 * apply(), so readers in the same process see the new value at once while the disk write finishes
 * later. The methods share only the preference store itself, plus the class lock taken by the
 * synchronized methods.
 */
package feed.reader.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import feed.reader.app.enums.Theme;
import feed.reader.app.sync.PeriodicSyncJob;
import timber.log.Timber;

import org.jumborss.worldnews.R;

/**
 * Has no fields and is used only through static methods. Each getter and setter pair repeats its
 * key literal, so renaming a key means changing both strings, or the setter will write where the
 * getter no longer reads.
 */
public class AppPreferences {

    /**
     * Each call asks PreferenceManager again for the default store of the given context, which
     * resolves to the same application-wide file, so values written through one context are read
     * back through any other.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A new install has no stored value and reads true. The same true comes back if the stored
     * value has another type and getBoolean throws a ClassCastException.
     */
    public static boolean isInitRemoteConfig(Context context) {
        try {
            return getPreferences(context).getBoolean("init_remote_config", true);
        } catch (Exception e) {
            Timber.d("isInitiateRemoteConfig() error= %s", e.getMessage());
            return true;
        }
    }

    /**
     * apply() updates the in-memory map before it returns, so an immediate isInitRemoteConfig call
     * sees the new value even while the disk write is still pending.
     */
    public static void setInitRemoteConfig(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("init_remote_config", value).apply();
        } catch (Exception e) {
            Timber.d("setInitiateRemoteConfig() error= %s", e.getMessage());
        }
    }

    /**
     * Defaults to true and falls back to true on error, so the rater popup stays allowed until
     * setPopupAppRater(false) is called.
     */
    public static boolean isPopupAppRater(Context context) {
        try {
            return getPreferences(context).getBoolean("is_popup_app_rater", true);
        } catch (Exception e) {
            Timber.d("isPopupAppRater() error= %s", e.getMessage());
            return true;
        }
    }

    public static void setPopupAppRater(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("is_popup_app_rater", value).apply();
        } catch (Exception e) {
            Timber.d("setIsPopupAppRater() error= %s", e.getMessage());
        }
    }

    /**
     * The stored default is false, but a failed read returns true, so any read error counts as the
     * rater being disabled.
     */
    public static boolean isDisableAppRater(Context context) {
        try {
            return getPreferences(context).getBoolean("is_disable_app_rater", false);
        } catch (Exception e) {
            Timber.d("isDisableAppRater() error= %s", e.getMessage());
            return true;
        }
    }

    public static void setDisableAppRater(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("is_disable_app_rater", value).apply();
        } catch (Exception e) {
            Timber.d("setIsDisableAppRater() error= %s", e.getMessage());
        }
    }

    /**
     * Missing key and read error both yield 0, which callers cannot tell apart from a real count
     * of zero.
     */
    public static long getAppRaterLaunchCount(Context context) {
        try {
            return getPreferences(context).getLong("app_rater_launch_count", 0);
        } catch (Exception e) {
            Timber.d("getAppRaterLaunchCount() error= %s", e.getMessage());
            return 0;
        }
    }

    /**
     * Overwrites rather than increments. A caller counting launches must read with
     * getAppRaterLaunchCount, add one and write back; those are two separate calls with no lock
     * between them.
     */
    public static void setAppRaterLaunchCount(Context context, long value) {
        try {
            getPreferences(context).edit().putLong("app_rater_launch_count", value).apply();
        } catch (Exception e) {
            Timber.d("setAppRaterLaunchCount() error= %s", e.getMessage());
        }
    }

    /**
     * Returns whatever long the caller stored. 0 means no first-launch value has been written yet,
     * and it is also what a read error returns.
     */
    public static long getAppRaterDateFirstLaunch(Context context) {
        try {
            return getPreferences(context).getLong("app_rater_date_first_launch", 0);
        } catch (Exception e) {
            Timber.d("getAppRaterDateFirstLaunch() error= %s", e.getMessage());
            return 0;
        }
    }

    public static void setAppRaterDateFirstLaunch(Context context, long value) {
        try {
            getPreferences(context).edit().putLong("app_rater_date_first_launch", value).apply();
        } catch (Exception e) {
            Timber.d("setAppRaterDateFirstLaunch() error= %s", e.getMessage());
        }
    }

    /**
     * Both first-time flags start true on a new install and on any read error, so code gated on
     * them runs again if the store cannot be read.
     */
    public static boolean isAppFirstTimeDatabase(Context context) {
        try {
            return getPreferences(context).getBoolean("app_first_time_database", true);
        } catch (Exception e) {
            Timber.d("isAppFirstTimeDatabase() error= %s", e.getMessage());
            return true;
        }
    }

    /**
     * Only writing false ends the first-time state; writing true or removing the key through
     * removePrefKey brings it back.
     */
    public static void setAppFirstTimeDatabase(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("app_first_time_database", value).apply();
        } catch (Exception e) {
            Timber.d("setAppFirstTimeDatabase() error= %s", e.getMessage());
        }
    }

    public static boolean isAppFirstTimeSyncing(Context context) {
        try {
            return getPreferences(context).getBoolean("app_first_time_syncing", true);
        } catch (Exception e) {
            Timber.d("isAppFirstTimeSyncing() error= %s", e.getMessage());
            return true;
        }
    }

    public static void setAppFirstTimeSyncing(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("app_first_time_syncing", value).apply();
        } catch (Exception e) {
            Timber.d("setAppFirstTimeSyncing() error= %s", e.getMessage());
        }
    }

    /**
     * Reads false until accepted, but a read error returns true, so a failing store counts as the
     * terms having been accepted.
     */
    public static boolean isYoutubeTermsAccepted(Context context) {
        try {
            return getPreferences(context).getBoolean("youtube_terms_and_privacy", false);
        } catch (Exception e) {
            Timber.d("isYoutubeTermsAccepted() error= %s", e.getMessage());
            return true;
        }
    }

    public static void setYoutubeTermsAccepted(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("youtube_terms_and_privacy", value).apply();
        } catch (Exception e) {
            Timber.d("setAcceptYoutubeTerms() error= %s", e.getMessage());
        }
    }

    /**
     * Package-private, so only classes in feed.reader.app.util can read or write this timestamp. 0
     * means none has been recorded.
     */
    static long getInterstitialAdLastShown(Context context) {
        try {
            return getPreferences(context).getLong("interstitial_ad_last_shown", 0);
        } catch (Exception e) {
            Timber.d("getInterstitialAdLastShown() error= %s", e.getMessage());
            return 0;
        }
    }

    static void setInterstitialAdLastShown(Context context, long value) {
        try {
            getPreferences(context).edit().putLong("interstitial_ad_last_shown", value).apply();
        } catch (Exception e) {
            Timber.d("setInterstitialAdLastShown() error= %s", e.getMessage());
        }
    }

    /**
     * Returns the raw stored string, or "SYNC_ENABLE" when unset or unreadable. isAutoSync
     * compares against exact literals, so a value in another case or spelling counts as not
     * enabled.
     */
    public static String getSynchronization(Context context) {
        try {
            return getPreferences(context).getString("synchronization", "SYNC_ENABLE");
        } catch (Exception e) {
            Timber.d("synchronization() error= %s", e.getMessage());
            return "SYNC_ENABLE";
        }
    }

    /**
     * Reads the setting up to twice and is true only for "SYNC_ENABLE" or "WIFI_ONLY". For
     * example, a stored "WIFI_ONLY" fails the first equals and passes the second, while any other
     * string leaves status false. getSynchronization catches its own errors, so this catch only
     * covers failures in the comparisons themselves.
     */
    public static boolean isAutoSync(Context context) {
        boolean status = false;
        try {
            if (getSynchronization(context).equals("SYNC_ENABLE") ||
                    getSynchronization(context).equals("WIFI_ONLY"))
                status = true;
        } catch (Exception e) {
            Timber.d("isAutoSync() error= %s", e.getMessage());
            status = true;
        } return status;
    }

    /**
     * Stays true after setSyncing(true) until a caller writes false; nothing in this class clears
     * it.
     */
    public static boolean isSyncing(Context context) {
        try {
            return getPreferences(context).getBoolean("is_syncing", false);
        } catch (Exception e) {
            Timber.d("isSyncing() error= %s", e.getMessage());
            return false;
        }
    }

    public static void setSyncing(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("is_syncing", value).apply();
        } catch (Exception e) {
            Timber.d("setIsSyncing() error= %s", e.getMessage());
        }
    }

    /**
     * This class has no setter for it, so the value changes only through other writers of the same
     * key.
     */
    public static boolean isSyncOnStartup(Context context) {
        try {
            return getPreferences(context).getBoolean("sync_on_startup", false);
        } catch (Exception e) {
            Timber.d("isSyncOnStartup() error= %s", e.getMessage());
            return false;
        }
    }

    /**
     * Returned as a string, not a number, so callers parse it. The unset case and the error case
     * both follow PeriodicSyncJob.DEFAULT_INTERVAL.
     */
    public static String getSyncIntervalMinutes(Context context) {
        try {
            return getPreferences(context).getString("sync_interval_minutes",
                    PeriodicSyncJob.DEFAULT_INTERVAL);
        } catch (Exception e) {
            Timber.d("getSyncInterval() error= %s", e.getMessage());
            return PeriodicSyncJob.DEFAULT_INTERVAL;
        }
    }

    /**
     * Notifications default on, while the vibrate and LED getters below default off; none of these
     * three has a setter here.
     */
    public static boolean isNotificationEnabled(Context context) {
        try {
            return getPreferences(context).getBoolean("notifications_new_unread_articles", true);
        } catch (Exception e) {
            Timber.d("isNotificationEnabled() error= %s", e.getMessage());
            return true;
        }
    }

    /**
     * The only getter with a null fallback: an unset key and a read error both return null, so
     * callers must check for null before using the value.
     */
    public static String getNotificationRingtone(Context context) {
        try {
            return getPreferences(context).getString("notifications_ringtone", null);
        } catch (Exception e) {
            Timber.d("getNotificationRingtone() error= %s", e.getMessage());
            return null;
        }
    }

    public static boolean isNotificationVibrate(Context context) {
        try {
            return getPreferences(context).getBoolean("notifications_vibrate", false);
        } catch (Exception e) {
            Timber.d("isNotificationVibrate() error= %s", e.getMessage());
            return false;
        }
    }

    public static boolean isNotificationLed(Context context) {
        try {
            return getPreferences(context).getBoolean("notifications_led", false);
        } catch (Exception e) {
            Timber.d("isNotificationLED() error= %s", e.getMessage());
            return false;
        }
    }

    /**
     * static synchronized locks on the AppPreferences class object, so this call cannot interleave
     * with any other synchronized method here; the non-synchronized accessors are not held back by
     * it.
     */
    public static synchronized int getLastUnreadCount(Context context) {
        try {
            return getPreferences(context).getInt("last_unread_count", 0);
        } catch (Exception e) {
            Timber.d("getLastUnreadEntriesCount() error= %s", e.getMessage());
            return 0;
        }
    }

    /**
     * The class lock keeps this write from interleaving with getLastUnreadCount, but a caller that
     * reads, compares and then writes still makes two separately locked calls.
     */
    public static synchronized void setLastUnreadCount(Context context, int value) {
        try {
            getPreferences(context).edit().putInt("last_unread_count", value).apply();
        } catch (Exception e) {
            Timber.d("setLastUnreadEntriesCount() error= %s", e.getMessage());
        }
    }

    /**
     * Defaults to 50 when unset or unreadable. Any stored int, including zero or a negative one,
     * is returned as it is.
     */
    public static synchronized int getEntryListItemsLimit(Context context) {
        try {
            return getPreferences(context).getInt("entry_list_items_limit", 50);
        } catch (Exception e) {
            Timber.d("getEntryListItemsLimit() error= %s", e.getMessage());
            return 50;
        }
    }

    public static synchronized void setEntryListItemsLimit(Context context, int value) {
        try {
            getPreferences(context).edit().putInt("entry_list_items_limit", value).apply();
        } catch (Exception e) {
            Timber.d("setEntryListItemsLimit() error= %s", e.getMessage());
        }
    }

    /**
     * The key is the prefix with the feed id appended, e.g. feedId 42 gives "selected_entry42", so
     * each feed keeps its own entry; 0 means none is stored. This getter is not synchronized,
     * although its setter is.
     */
    public static int getSelectedEntryId(Context context, long feedId) {
        try {
            return getPreferences(context).getInt("selected_entry" + feedId, 0);
        } catch (Exception e) {
            Timber.d("getSelectedEntryId() error= %s", e.getMessage());
            return 0;
        }
    }

    /**
     * Adds one key per feed id and never removes old ones. To drop an entry, pass the same built
     * key to removePrefKey.
     */
    public static synchronized void setSelectedEntryId(Context context, long feedId, int id) {
        try {
            getPreferences(context).edit().putInt("selected_entry" + feedId, id).apply();
        } catch (Exception e) {
            Timber.d("setSelectedEntryId() error= %s", e.getMessage());
        }
    }

    /**
     * Defaults to position 1, not 0, when no position has been saved or the read fails.
     */
    public static synchronized int getLastNavDrawerPosition(Context context) {
        try {
            return getPreferences(context).getInt("last_nav_drawer_position", 1);
        } catch (Exception e) {
            Timber.d("getLastNavDrawerPosition() error= %s", e.getMessage());
            return 1;
        }
    }

    public static void setLastNavDrawerPosition(Context context, int pos) {
        try {
            getPreferences(context).edit().putInt("last_nav_drawer_position", pos).apply();
        } catch (Exception e) {
            Timber.d("setLastNavDrawerPosition() error= %s", e.getMessage());
        }
    }

    /**
     * Stores the enum constant's name, e.g. Theme.LIGHT is kept as "LIGHT". Renaming a constant
     * leaves earlier stored strings matching no name.
     */
    public static String getAppTheme(Context context) {
        try {
            return getPreferences(context).getString("theme_app", Theme.LIGHT.name());
        } catch (Exception e) {
            Timber.d("getAppTheme() error= %s", e.getMessage());
            return Theme.LIGHT.name();
        }
    }

    /**
     * A null theme makes theme.name() throw; the exception is caught and logged and nothing is
     * written.
     */
    public static void setAppTheme(Context context, Theme theme) {
        try {
            getPreferences(context).edit().putString("theme_app", theme.name()).apply();
        } catch (Exception e) {
            Timber.d("setAppTheme() error= %s", e.getMessage());
        }
    }

    /**
     * Defaults to true both on a new install and on any read error.
     */
    public static boolean isFindFavicon(Context context) {
        try {
            return getPreferences(context).getBoolean("find_favicon", true);
        } catch (Exception e) {
            Timber.d("isFindFavicon() error= %s", e.getMessage());
            return true;
        }
    }

    public static void setFindFavicon(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("find_favicon", value).apply();
        } catch (Exception e) {
            Timber.d("setFindFavicon() error= %s", e.getMessage());
        }
    }

    /**
     * The key is the prefix plus the decimal id, e.g. catId 7 reads "is_category_refreshed_7".
     * Unset ids read false, but a read error returns true.
     */
    public static boolean isCategoryRefreshed(Context context, long catId) {
        try {
            return getPreferences(context).getBoolean("is_category_refreshed_" +
                    String.valueOf(catId), false);
        } catch (Exception e) {
            Timber.d("isCategoryRefreshed() error= %s", e.getMessage());
            return true;
        }
    }

    public static void setCategoryRefreshed(Context context, long catId, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("is_category_refreshed_" +
                    String.valueOf(catId), value).apply();
        } catch (Exception e) {
            Timber.d("setIsCategoryRefreshed() error= %s", e.getMessage());
        }
    }

    /**
     * Same scheme as the category flag under its own prefix, so feed id 7 and category id 7 use
     * different keys and do not overwrite each other; a read error also returns true here.
     */
    public static boolean isFeedRefreshed(Context context, long feedId) {
        try {
            return getPreferences(context).getBoolean("is_feed_refreshed_" +
                    String.valueOf(feedId), false);
        } catch (Exception e) {
            Timber.d("isFeedRefreshed() error= %s", e.getMessage());
            return true;
        }
    }

    public static void setFeedRefreshed(Context context, long feedId, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("is_feed_refreshed_" +
                    String.valueOf(feedId), value).apply();
        } catch (Exception e) {
            Timber.d("setIsFeedRefreshed() error= %s", e.getMessage());
        }
    }

    /**
     * The int id is appended the same way, giving one flag per id under
     * "is_video_type_refreshed_". Unset reads false and an error reads true.
     */
    public static boolean isVideoTypeRefreshed(Context context, int id) {
        try {
            return getPreferences(context).getBoolean("is_video_type_refreshed_" +
                    String.valueOf(id), false);
        } catch (Exception e) {
            Timber.d("isVideoTypeRefreshed() error= %s", e.getMessage());
            return true;
        }
    }

    public static void setVideoTypeRefreshed(Context context, int id, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("is_video_type_refreshed_" +
                    String.valueOf(id), value).apply();
        } catch (Exception e) {
            Timber.d("setIsVideoTypeRefreshed() error= %s", e.getMessage());
        }
    }

    /**
     * A single global flag with no id; false until set and false on error.
     */
    public static boolean isYoutubeTypesUpdated(Context context) {
        try {
            return getPreferences(context).getBoolean("is_youtube_types_updated", false);
        } catch (Exception e) {
            Timber.d("isYoutubeTypesUpdated() error= %s", e.getMessage());
            return false;
        }
    }

    public static void setYoutubeTypesUpdated(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("is_youtube_types_updated", value).apply();
        } catch (Exception e) {
            Timber.d("setYoutubeTypesUpdated() error= %s", e.getMessage());
        }
    }

    /**
     * Reads the current flag and writes its negation, so every call really changes
     * "global_refresh", and a listener registered through registerPreferenceChangeListener
     * receives each toggle.
     */
    public static void toggleRefreshAll(Context context) {
        setRefreshAll(context, !isRefreshAll(context));
    }

    /**
     * Private, so outside code can only flip this flag through toggleRefreshAll and never set it
     * to a chosen value.
     */
    private static boolean isRefreshAll(Context context) {
        try {
            return getPreferences(context).getBoolean("global_refresh", false);
        } catch (Exception e) {
            Timber.d("isRefreshAll() error= %s", e.getMessage());
            return false;
        }
    }

    private static void setRefreshAll(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("global_refresh", value).apply();
        } catch (Exception e) {
            Timber.d("setRefreshAll() error= %s", e.getMessage());
        }
    }

    public static boolean isToolbarClicked(Context context) {
        try {
            return getPreferences(context).getBoolean("toolbar_clicked", false);
        } catch (Exception e) {
            Timber.d("isToolbarClicked() error= %s", e.getMessage());
            return false;
        }
    }

    public static void setToolbarClicked(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("toolbar_clicked", value).apply();
        } catch (Exception e) {
            Timber.d("setToolbarClicked() error= %s", e.getMessage());
        }
    }

    /**
     * One token per type id, e.g. typeId 3 uses "youtube_next_page_token3". An empty string comes
     * back when nothing is stored or the read fails, so callers cannot tell a missing token from a
     * stored empty one.
     */
    public static String getNextPageToken(Context context, int typeId) {
        try {
            return getPreferences(context).getString("youtube_next_page_token" + typeId, "");
        } catch (Exception e) {
            Timber.d("getNextPageToken() error= %s", e.getMessage());
            return "";
        }
    }

    /**
     * Passing null to putString removes the key, after which the getter returns "" again.
     */
    public static void setNextPageToken(Context context, int typeId, String value) {
        try {
            getPreferences(context).edit().putString("youtube_next_page_token" + typeId, value).apply();
        } catch (Exception e) {
            Timber.d("setNextPageToken() error= %s", e.getMessage());
        }
    }

    /**
     * The default comes from the boolean resource smallest_screen_width_320dp, so it can differ by
     * device configuration, and it is resolved before the store is read. A failure resolving it or
     * reading the key returns true.
     */
    public static boolean isCompactLayout(Context context) {
        try {
            return getPreferences(context).getBoolean("compact_layout", context.getResources()
                    .getBoolean(R.bool.smallest_screen_width_320dp));
        } catch (Exception e) {
            Timber.d("isCompactLayout() error= %s", e.getMessage());
            return true;
        }
    }

    public static void setCompactLayout(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("compact_layout", value).apply();
        } catch (Exception e) {
            Timber.d("setCompactLayout() error= %s", e.getMessage());
        }
    }

    /**
     * Defaults to false both when unset and on error.
     */
    public static boolean isOldestFirst(Context context) {
        try {
            return getPreferences(context).getBoolean("oldest_first", false);
        } catch (Exception e) {
            Timber.d("isOldestFirst() error= %s", e.getMessage());
            return false;
        }
    }

    public static void setOldestFirst(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("oldest_first", value).apply();
        } catch (Exception e) {
            Timber.d("setIsOldestFirst() error= %s", e.getMessage());
        }
    }

    /**
     * This class has no setter for it; defaults to false both when unset and on error.
     */
    public static boolean isUseVolumeKeysToNavigate(Context context) {
        try {
            return getPreferences(context).getBoolean("use_volume_keys", false);
        } catch (Exception e) {
            Timber.d("useVolumeKeysToNavigate() error= %s", e.getMessage());
            return false;
        }
    }

    /**
     * This class has no setter for it; defaults to true both when unset and on error.
     */
    public static boolean isShowItemThumbnail(Context context) {
        try {
            return getPreferences(context).getBoolean("show_item_thumbnail", true);
        } catch (Exception e) {
            Timber.d("isShowArticleThumbnail() error= %s", e.getMessage());
            return true;
        }
    }

    /**
     * Defaults to true both when unset and on error.
     */
    public static boolean isVideoFab(Context context) {
        try {
            return getPreferences(context).getBoolean("is_video_fab", true);
        } catch (Exception e) {
            Timber.d("isVideoFAB() error= %s", e.getMessage());
            return true;
        }
    }

    public static void setVideoFab(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("is_video_fab", value).apply();
        } catch (Exception e) {
            Timber.d("setIsVideoFAB() error= %s", e.getMessage());
        }
    }

    /**
     * The flag reads true when unset, but a read error returns false, so the button counts as
     * hidden when the store cannot be read.
     */
    public static boolean isShowFloatingVideoButton(Context context) {
        try {
            return getPreferences(context).getBoolean("show_floating_video_button", true);
        } catch (Exception e) {
            Timber.d("isShowFloatingVideoButton() error= %s", e.getMessage());
            return false;
        }
    }

    public static void setShowFloatingVideoButton(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("show_floating_video_button", value).apply();
        } catch (Exception e) {
            Timber.d("setShowFloatingVideoButton() error= %s", e.getMessage());
        }
    }

    /**
     * Same split as the video button: true when unset, false on a read error.
     */
    public static boolean isShowFloatingSearchButton(Context context) {
        try {
            return getPreferences(context).getBoolean("show_floating_search_button", true);
        } catch (Exception e) {
            Timber.d("isShowFloatingSearchButton() error= %s", e.getMessage());
            return false;
        }
    }

    public static void setShowFloatingSearchButton(Context context, boolean value) {
        try {
            getPreferences(context).edit().putBoolean("show_floating_search_button", value).apply();
        } catch (Exception e) {
            Timber.d("setShowFloatingSearchButton() error= %s", e.getMessage());
        }
    }

    /**
     * Returns "unread" when unset or unreadable. setViewMode stores any string as given, with no
     * check that it is a known mode.
     */
    public static String getViewMode(Context context) {
        try {
            return getPreferences(context).getString("view_mode", "unread");
        } catch (Exception e) {
            Timber.d("getViewMode() error= %s", e.getMessage());
            return "unread";
        }
    }

    public static void setViewMode(Context context, String value) {
        try {
            getPreferences(context).edit().putString("view_mode", value).apply();
        } catch (Exception e) {
            Timber.d("setViewMode() error= %s", e.getMessage());
        }
    }

    /**
     * Kept as a string with default "1000", so callers must parse it; this class has no setter for
     * it.
     */
    public static String getItemsStorageLimit(Context context) {
        try {
            return getPreferences(context).getString("items_storage_limit", "1000");
        } catch (Exception e) {
            Timber.d("getItemsStorageLimit() error= %s", e.getMessage());
            return "1000";
        }
    }

    /**
     * Kept as a string with default "2". The setter stores any string unchanged, with no check of
     * its range.
     */
    public static String getEntryDetailFontSize(Context context) {
        try {
            return getPreferences(context).getString("entry_detail_font_size", "2");
        } catch (Exception e) {
            Timber.d("getEntryDetailFontSize() error= %s", e.getMessage());
            return "2";
        }
    }

    public static void setEntryDetailFontSize(Context context, String value) {
        try {
            getPreferences(context).edit().putString("entry_detail_font_size", value).apply();
        } catch (Exception e) {
            Timber.d("setEntryDetailFontSize() error= %s", e.getMessage());
        }
    }

    /**
     * Default "0", stored and returned as a string rather than an int.
     */
    public static String getYoutubePlayerOptions(Context context) {
        try {
            return getPreferences(context).getString("youtube_player_options", "0");
        } catch (Exception e) {
            Timber.d("getYouTubePlayerOption() error= %s", e.getMessage());
            return "0";
        }
    }

    public static void setYoutubePlayerOptions(Context context, String option) {
        try {
            getPreferences(context).edit().putString("youtube_player_options", option).apply();
        } catch (Exception e) {
            Timber.d("setYouTubePlayerOption() error= %s", e.getMessage());
        }
    }

    /**
     * This class has no setter for it; true both when unset and on error.
     */
    public static boolean isHardwareAccelerated(Context context) {
        try {
            return getPreferences(context).getBoolean("hardware_acceleration", true);
        } catch (Exception e) {
            Timber.d("isHardwareAccelerated() error= %s", e.getMessage());
            return true;
        }
    }

    /**
     * Removes any key by name, including the per-id keys the other methods build, after which
     * their getters return their defaults again.
     */
    public static void removePrefKey(Context context, String key) {
        try {
            getPreferences(context).edit().remove(key).apply();
        } catch (Exception e) {
            Timber.d("removePrefKey() error= %s", e.getMessage());
        }
    }

    /**
     * Registers the listener on the same default store every accessor here writes to, so it is
     * called for changes made through any setter in this class. Pair each registration with
     * unregisterPreferenceChangeListener.
     */
    public static void registerPreferenceChangeListener(Context context,
                                                        SharedPreferences.OnSharedPreferenceChangeListener listener) {
        try {
            getPreferences(context).registerOnSharedPreferenceChangeListener(listener);
        } catch (Exception e) {
            Timber.d("registerOnSharedPreferenceChangeListener() error= %s", e.getMessage());
        }
    }

    /**
     * Must receive the same listener instance that was registered; passing a different instance
     * leaves the original registered.
     */
    public static void unregisterPreferenceChangeListener(Context context,
                                                          SharedPreferences.OnSharedPreferenceChangeListener listener) {
        try {
            getPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
        } catch (Exception e) {
            Timber.d("unregisterOnSharedPreferenceChangeListener() error= %s", e.getMessage());
        }
    }
}

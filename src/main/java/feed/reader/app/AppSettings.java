package feed.reader.app;

import org.jumborss.worldnews.R;

/**
 * The app's build and service settings.
 */
public class AppSettings {

    /** Feeds are fetched with a cookie store, for sites that set a cookie before serving them. */
    public static boolean isCookieSupportEnabled() {
        return true;
    }

    /** A banner ad at the bottom of the entry screens. */
    public static boolean isBannerEnabled() {
        return true;
    }

    /** The banner comes from Facebook Audience Network when true, else from AdMob. */
    public static boolean isFacebookBannerEnabled() {
        return false;
    }

    public static String getFacebookBannerPlacementId() {
        return "entry_banner";
    }

    /** An interstitial on the article screen. */
    public static boolean isInterstitialEnabled() {
        return true;
    }

    /** The interstitial comes from Facebook Audience Network when true, else from AdMob. */
    public static boolean useFacebookInterstitial() {
        return false;
    }

    public static String getFacebookInterstitialPlacementId() {
        return "entry_interstitial";
    }

    /** The interstitial is shown when the user leaves the screen, not as soon as it is loaded. */
    public static boolean isInterstitialOnBackEnabled() {
        return true;
    }

    /** The article screen uses its collapsing-toolbar layout (no full screen mode). */
    public static boolean useNestedDetailLayout() {
        return false;
    }

    /** How many more entries the list loads when it is scrolled to its end. */
    public static int getEntryListPageSize() {
        return 25;
    }

    /** MoPub native ads between the entries of the list. */
    public static boolean isMoPubEnabled() {
        return true;
    }

    public static String getMoPubAdUnitId() {
        return "entry_list_native";
    }

    /** MoPub's own video and static ad renderers next to the Facebook one. */
    public static boolean useMoPubRenderers() {
        return true;
    }

    /*
     * Base addresses of the web services the app calls, without a trailing slash. Each is read from a Java
     * system property, so runs and tests can point it at the local stand-in (stubs/, WebServiceStandIn).
     */

    /** YouTube Data API v3. */
    public static String getYoutubeApiUrl() {
        return System.getProperty("feed.reader.youtubeApiUrl", "https://www.googleapis.com/youtube/v3");
    }

    /** The key sent with YouTube requests and to the player; none is built in. */
    public static String getYoutubeApiKey() {
        return System.getProperty("feed.reader.youtubeApiKey", "");
    }

    /** The feed-search service (search/feeds). */
    public static String getFeedSearchUrl() {
        return System.getProperty("feed.reader.feedSearchUrl", "https://cloud.feedly.com/v3");
    }

    /** The icon service: a site's icon list (allicons.json) and its favicon image (icon). */
    public static String getIconServiceUrl() {
        return System.getProperty("feed.reader.iconServiceUrl", "https://icons.better-idea.org");
    }

    /** The search-suggestion service (complete/search). */
    public static String getSuggestionsUrl() {
        return System.getProperty("feed.reader.suggestionsUrl", "https://suggestqueries.google.com");
    }

    /** YouTube search suggestions while typing. */
    public static boolean isSearchSuggestionsEnabled() {
        return true;
    }

    /** The image host of the topic pictures. */
    public static String getImageHostUrl() {
        return System.getProperty("feed.reader.imageHostUrl", "http://i.imgur.com");
    }

    /** The short-link host the bundled assets' short codes are appended to. */
    public static String getShortLinkUrl() {
        return System.getProperty("feed.reader.shortLinkUrl", "http://goo.gl");
    }

    /** Shared links are shortened as dynamic links. */
    public static boolean useDynamicLinks() {
        return true;
    }

    /** The host of the app's dynamic links. */
    public static String getDynamicLinkDomain() {
        return "newsreader.page.link";
    }

    /** The URL shortener that shortens a link when its dynamic link fails. */
    public static String getUrlShortenerUrl() {
        return System.getProperty("feed.reader.urlShortenerUrl", "https://www.googleapis.com/urlshortener/v1/url");
    }

    /** The app's store page, appended to shared text. */
    public static String getAppLink() {
        return "https://play.google.com/store/apps/details?id=" + MyApplication.getInstance().getPackageName();
    }

    public static String getBannerAdUnitId() {
        return "entry_banner";
    }

    public static String getInterstitialAdUnitId() {
        return "entry_interstitial";
    }

    /** Interstitials keep a minimum interval between two shows. */
    public static boolean isInterstitialIntervalEnabled() {
        return true;
    }

    public static int getInterstitialIntervalMinutes() {
        return 5;
    }

    /** The settings are the app's own values above; there is no remote configuration service to fetch. */
    public static void startRemoteConfiguration() {
    }

    /** The rate-the-app popup (AppRater) may show on the main screen. */
    public static boolean isPopupAppRaterEnabled() {
        return true;
    }

    public static String getContactEmail() {
        return "contact@example.com";
    }

    /** The text the About screen shares: a line with the store link. */
    public static String getShareAppText() {
        return MyApplication.getInstance().getString(R.string.share_app_text, getAppLink());
    }

    /** The build for the Google Play store; its "rate" link opens the store listing. */
    public static boolean isGooglePlayBuild() {
        return true;
    }

    public static boolean isOtherStoreBuild() {
        return false;
    }

    public static boolean isSamsungStoreBuild() {
        return false;
    }
}

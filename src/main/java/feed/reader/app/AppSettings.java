package feed.reader.app;

/**
 * The app's build and service settings.
 */
public class AppSettings {

    /** Feeds are fetched with a cookie store, for sites that set a cookie before serving them. */
    public static boolean isCookieSupportEnabled() {
        return true;
    }
}

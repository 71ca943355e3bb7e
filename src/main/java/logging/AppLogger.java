package logging;

import timber.log.Timber;

/**
 * The app's log: formatted messages handed to Timber.
 */
public class AppLogger {

    public static void d(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void warn(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void error(String message, Object... args) {
        Timber.e(message, args);
    }
}

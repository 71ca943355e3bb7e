/*
 * Checks network connectivity and builds OkHttp clients derived from a shared default client, with
 * timeouts and optional in-memory cookie handling. Both methods swallow errors: one reports no
 * connection, the other falls back to a cookieless client.
 */
package feed.reader.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import feed.reader.app.AppSettings;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

public class NetworkUtils
{
    public static boolean isConnected(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service counts as offline.
            if(connectivityManager == null) { return false; }

            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
        catch (Exception ex) {
            Timber.d("isConnected() error= %s", ex.getMessage());
        }

        // Reached only after an exception was logged, so errors report offline.
        return connected;
    }

    public static OkHttpClient buildHttpClient(OkHttpClient defaultClient, boolean useCookies, long connectionTimeout, long readWriteTimeout) {

        try {
            // Cookies need both the global setting and the caller's flag. Each call creates a new
            // CookieManager accepting all cookies, so stored cookies are held in memory and shared
            // only by requests made through the returned client.
            if(AppSettings.isCookieSupportEnabled() && useCookies)
            {
                CookieManager manager = new CookieManager();
                manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

                // newBuilder keeps the default client's connection pool and other settings. Both
                // timeouts are in seconds, and readWriteTimeout is applied as the read timeout.
                return defaultClient
                        .newBuilder()
                        .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                        .readTimeout(readWriteTimeout, TimeUnit.SECONDS)
                        .cookieJar(new JavaNetCookieJar(manager))
                        .build();
            }
            else {
                return defaultClient
                        .newBuilder()
                        .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                        .readTimeout(readWriteTimeout, TimeUnit.SECONDS)
                        .build();
            }
        }

        catch (Exception ignored) { }

        // The fallback after an exception builds the same timeouts without a cookie jar.
        return defaultClient
                .newBuilder()
                .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                .readTimeout(readWriteTimeout, TimeUnit.SECONDS)
                .build();
    }

}

package feed.reader.app.util;

import android.content.Context;
import android.os.Build;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import feed.reader.app.MyApplication;

/**
 * Helpers shared by the app's screens and services.
 */
public class AppUtils {

    public static boolean contains(String value, String[] values) {
        for (String v : values) {
            if (v.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** The text of a file in the app's assets. */
    public static String readAssetFile(Context context, String fileName) throws java.io.IOException {
        try (InputStream in = context.getAssets().open(fileName)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /** The device's country code, upper case as in the assets ("US"). */
    public static String getCountryId() {
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    public static boolean isOreoOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static void onAppResume() {
        MyApplication.getInstance().setInForeground(true);
    }

    public static void onAppPause() {
        MyApplication.getInstance().setInForeground(false);
    }
}

package feed.reader.app.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates of feeds (RFC 822 and ISO 8601 forms) and durations of videos (ISO 8601).
 */
public class DateParser {

    private static final String[] RFC822_PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy", "d MMM yyyy"};

    private static final String[] ISO8601_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private static final Pattern DURATION = Pattern.compile("P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

    /**
     * The time of a date string in milliseconds, 0 when it can't be read. ISO 8601 dates are tried
     * first when iso8601 is true, else the RFC 822 forms of RSS.
     */
    public static long parse(String date, boolean iso8601) {
        if (TextUtils.isEmpty(date)) {
            return 0;
        }
        date = date.trim();
        Date parsed = iso8601 ? parse(date, ISO8601_PATTERNS) : null;
        if (parsed == null) {
            parsed = parse(date, RFC822_PATTERNS);
        }
        if (parsed == null && !iso8601) {
            parsed = parse(date, ISO8601_PATTERNS);
        }
        return parsed == null ? 0 : parsed.getTime();
    }

    private static Date parse(String date, String[] patterns) {
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            if (!pattern.contains("X") && !pattern.contains("Z") && !pattern.contains("z")) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(date, position);
            if (parsed != null && position.getIndex() == date.length()) {
                return parsed;
            }
        }
        return null;
    }

    /**
     * A stored date string in the device's medium date and short time format, "" when it can't
     * be read.
     */
    public static String formatDate(String date) {
        long millis = parse(date, date != null && date.contains("T"));
        if (millis == 0) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }

    /**
     * An ISO 8601 duration ("PT1H2M3S") as "01:02:03", or "02:03" under an hour; "" when it can't
     * be read.
     */
    public static String formatDuration(String duration) {
        if (TextUtils.isEmpty(duration)) {
            return "";
        }
        Matcher m = DURATION.matcher(duration);
        if (!m.matches()) {
            return "";
        }
        long hours = value(m.group(1)) * 24 + value(m.group(2));
        long minutes = value(m.group(3));
        long seconds = value(m.group(4));
        return hours > 0
                ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private static long value(String group) {
        return group == null ? 0 : Long.parseLong(group);
    }
}

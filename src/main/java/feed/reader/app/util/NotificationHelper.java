/*
 * Builds and posts app notifications on one channel with the id "default", which the constructor
 * creates on Oreo and above. buildNotification reads preferences for the theme accent color,
 * ringtone, vibration and LED and returns a builder that the caller may still change before
 * passing it to notify. Posting and cancelling go through a lazily created
 * NotificationManagerCompat.
 */
package feed.reader.app.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import feed.reader.app.enums.Theme;

import org.jumborss.worldnews.R;

@SuppressWarnings("ConstantConditions")
public class NotificationHelper extends ContextWrapper
{
    private NotificationManager notificationManager;
    private NotificationManagerCompat notificationManagerCompat;

    public NotificationHelper(Context context) {
        super(context);
        // The channel must exist before a notification posted with the "default" id can appear on
        // Oreo and later. Re-creating an existing channel only updates its name, so running this
        // in every constructor causes no duplicate.
        if (AppUtils.isOreoOrAbove()) { createChannels(); }
    }

    /** Create the default notification channel **/
    @TargetApi(Build.VERSION_CODES.O)
    private void createChannels() {
        String name = getString(R.string.default_app);
        // The id "default" must stay equal to the channel id passed to the builder below.
        NotificationChannel notificationChannel = new NotificationChannel("default", name, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getNotificationManager().createNotificationChannel(notificationChannel);
    }

    public NotificationCompat.Builder buildNotification(PendingIntent pendingIntent, String text, boolean hasSound) {
        Context context = getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "default")

                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))

                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        try {
            // The LIGHT theme gets no accent color. Any other stored name is resolved with
            // Theme.valueOf, and an unknown name throws, is caught, and leaves the color unset.
            if(!AppPreferences.getAppTheme(getApplicationContext()).equals(Theme.LIGHT.name())) {
                int colorResId = Theme.valueOf(AppPreferences.getAppTheme(context)).getColorResId();
                builder.setColor(ContextCompat.getColor(context, colorResId));
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }

        if(hasSound) {
            String path = AppPreferences.getNotificationRingtone(context);
            // An empty or null ringtone path sets no custom sound.
            if(!TextUtils.isEmpty(path))
            {
                builder.setSound(Uri.parse(path));
            }
        }

        if(AppPreferences.isNotificationVibrate(context)) {
            // The pattern means no delay, then vibrate for 1000 ms.
            builder.setVibrate(new long[]{0, 1000});
        }

        if(AppPreferences.isNotificationLed(context)) {
            try {
                int colorResId = Theme.valueOf(AppPreferences.getAppTheme(context)).getColorResId();
                // The LED uses the theme color, on for 2000 ms and off for 3000 ms. An unknown
                // theme name skips the lights.
                builder.setLights(ContextCompat.getColor(context, colorResId), 2000, 3000);
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }

        return builder;
    }

    public void notify(int id, NotificationCompat.Builder notificationBuilder) {
        getCompatManager().notify(id, notificationBuilder.build());
    }

    public void cancel(int id) {
        getCompatManager().cancel(id);
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private NotificationManagerCompat getCompatManager()
    {
        if(notificationManagerCompat == null) {
            // Created from this wrapper on first use and reused by notify and cancel.
            notificationManagerCompat = NotificationManagerCompat.from(this);
        }
        return notificationManagerCompat;
    }
}

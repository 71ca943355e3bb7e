package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Dynamic Links, kept in this process: shortening a long link stores it
 * under a new short code on the long link's own host, and reading a link from an intent gives
 * back the deep link of a short link made here or of a long dynamic link (its "link" query
 * parameter), or no data when the intent holds no dynamic link. Tasks complete on the main thread.
 */
public class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks instance;

    /** Long links by the short links made for them. */
    private final Map<String, Uri> longLinks = new HashMap<>();

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return Tasks.call(() -> {
            Uri data = intent != null ? intent.getData() : null;
            if (data == null) {
                return null;
            }
            Uri longLink = longLinks.get(data.toString());
            String deepLink = (longLink != null ? longLink : data).getQueryParameter("link");
            if (deepLink != null) {
                return new PendingDynamicLinkData(Uri.parse(deepLink));
            }
            return longLink != null ? new PendingDynamicLinkData(longLink) : null;
        });
    }

    Task<ShortDynamicLink> buildShortLink(Uri longLink) {
        return Tasks.call(() -> {
            if (longLink == null) {
                throw new IllegalArgumentException("No long link was set");
            }
            Uri shortLink = new Uri.Builder()
                    .scheme(longLink.getScheme())
                    .authority(longLink.getAuthority())
                    .appendPath(Integer.toString(longLinks.size() + 1, 36))
                    .build();
            longLinks.put(shortLink.toString(), longLink);
            return new ShortDynamicLink(shortLink);
        });
    }
}

package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Dynamic Links' DynamicLink: its Builder turns a long dynamic link into a
 * short one through FirebaseDynamicLinks.
 */
public final class DynamicLink {

    private DynamicLink() {
    }

    public static final class Builder {

        private final FirebaseDynamicLinks dynamicLinks;
        private Uri longLink;

        Builder(FirebaseDynamicLinks dynamicLinks) {
            this.dynamicLinks = dynamicLinks;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            return dynamicLinks.buildShortLink(longLink);
        }
    }
}

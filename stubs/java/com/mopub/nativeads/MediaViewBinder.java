/*
 * Gathers layout and view ids through a Builder the binder keeps, so later Builder calls change
 * it, unlike the SDK, which copies them.
 */
package com.mopub.nativeads;

/**
 * Stand-in for the MoPub SDK's MediaViewBinder: the layout of a video native ad row and the ids of
 * its views.
 */
public class MediaViewBinder {

    private final Builder ids;

    private MediaViewBinder(Builder ids) {
        this.ids = ids;
    }

    public static class Builder {

        private final int layoutId;
        private int titleId, textId, mediaLayoutId, iconImageId, callToActionId, privacyInformationIconImageId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder titleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder textId(int textId) {
            this.textId = textId;
            return this;
        }

        public Builder mediaLayoutId(int mediaLayoutId) {
            this.mediaLayoutId = mediaLayoutId;
            return this;
        }

        public Builder iconImageId(int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public Builder callToActionId(int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public Builder privacyInformationIconImageId(int privacyInformationIconImageId) {
            this.privacyInformationIconImageId = privacyInformationIconImageId;
            return this;
        }

        public MediaViewBinder build() {
            return new MediaViewBinder(this);
        }
    }
}

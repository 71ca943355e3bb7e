/*
 * Collects a native ad row's layout id and view ids through a builder; this stub's binder holds
 * the builder itself instead of copying the ids, and offers no getters.
 */
package com.mopub.nativeads;

/**
 * Stand-in for the MoPub SDK's ViewBinder: the layout of a static native ad row and the ids of
 * its views.
 */
public class ViewBinder {

    private final Builder ids;

    private ViewBinder(Builder ids) {
        this.ids = ids;
    }

    public static class Builder {

        private final int layoutId;
        private int titleId, textId, mainImageId, iconImageId, callToActionId, privacyInformationIconImageId;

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

        public Builder mainImageId(int mainImageId) {
            this.mainImageId = mainImageId;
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

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}

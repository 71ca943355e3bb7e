package com.mopub.nativeads;

/**
 * Stand-in for MoPub's Facebook Audience Network adapter, FacebookAdRenderer: draws Facebook
 * native ads with its FacebookViewBinder. The stand-in serves no ads, so it never draws.
 */
public class FacebookAdRenderer implements MoPubAdRenderer {

    private final FacebookViewBinder viewBinder;

    public FacebookAdRenderer(FacebookViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    /** The layout of a Facebook native ad row and the ids of its views. */
    public static class FacebookViewBinder {

        private final Builder ids;

        private FacebookViewBinder(Builder ids) {
            this.ids = ids;
        }

        public static class Builder {

            private final int layoutId;
            private int textId, mediaViewId, adIconViewId, adChoicesRelativeLayoutId, advertiserNameId, callToActionId;

            public Builder(int layoutId) {
                this.layoutId = layoutId;
            }

            public Builder textId(int textId) {
                this.textId = textId;
                return this;
            }

            public Builder mediaViewId(int mediaViewId) {
                this.mediaViewId = mediaViewId;
                return this;
            }

            public Builder adIconViewId(int adIconViewId) {
                this.adIconViewId = adIconViewId;
                return this;
            }

            public Builder adChoicesRelativeLayoutId(int adChoicesRelativeLayoutId) {
                this.adChoicesRelativeLayoutId = adChoicesRelativeLayoutId;
                return this;
            }

            public Builder advertiserNameId(int advertiserNameId) {
                this.advertiserNameId = advertiserNameId;
                return this;
            }

            public Builder callToActionId(int callToActionId) {
                this.callToActionId = callToActionId;
                return this;
            }

            public FacebookViewBinder build() {
                return new FacebookViewBinder(this);
            }
        }
    }
}

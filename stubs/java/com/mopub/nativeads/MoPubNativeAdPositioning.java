package com.mopub.nativeads;

/**
 * Stand-in for the MoPub SDK's MoPubNativeAdPositioning: where native ads go in a list.
 */
public class MoPubNativeAdPositioning {

    /** Positions that the ad server would send; the stand-in asks no server. */
    public static class MoPubServerPositioning {
    }
}

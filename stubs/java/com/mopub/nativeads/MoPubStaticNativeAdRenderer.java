package com.mopub.nativeads;

/**
 * Stand-in for the MoPub SDK's MoPubStaticNativeAdRenderer: draws static native ads with its
 * ViewBinder. The stand-in serves no ads, so it never draws.
 */
public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {

    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}

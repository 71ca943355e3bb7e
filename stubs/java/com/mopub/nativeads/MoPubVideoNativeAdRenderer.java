package com.mopub.nativeads;

/**
 * Stand-in for the MoPub SDK's MoPubVideoNativeAdRenderer: draws video native ads with its
 * MediaViewBinder. The stand-in serves no ads, so it never draws.
 */
public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer {

    private final MediaViewBinder mediaViewBinder;

    public MoPubVideoNativeAdRenderer(MediaViewBinder mediaViewBinder) {
        this.mediaViewBinder = mediaViewBinder;
    }
}

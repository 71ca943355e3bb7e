package com.mopub.nativeads;

/**
 * Stand-in for the MoPub SDK's MoPubNativeAdLoadedListener: told when a native ad row is put into
 * or taken out of a list.
 */
public interface MoPubNativeAdLoadedListener {

    void onAdLoaded(int position);

    void onAdRemoved(int position);
}

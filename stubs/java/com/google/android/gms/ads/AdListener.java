package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK's AdListener: the callbacks a banner or interstitial sends to the
 * app. Each does nothing unless the app overrides it.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}

package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK's AdRequest: a request for an ad. The stand-in asks no server, so
 * the request carries nothing.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

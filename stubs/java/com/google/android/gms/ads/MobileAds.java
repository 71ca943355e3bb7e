package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob SDK's MobileAds: the ad stand-ins need no set-up, so initialising does
 * nothing.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}

package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK's Ad: the ad that a listener callback is about.
 */
public interface Ad {
}

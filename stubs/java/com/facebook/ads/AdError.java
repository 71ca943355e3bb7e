package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK's AdError: why an ad failed. The stand-in's
 * loads do not fail, so it never makes one.
 */
public class AdError {
}

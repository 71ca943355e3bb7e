package com.mopub.mobileads;

/**
 * Stand-in for the MoPub SDK's MoPubErrorCode: why something failed to load. INTERNAL_ERROR is
 * the one failure the stand-in reports (it has no consent dialog).
 */
public enum MoPubErrorCode {
    INTERNAL_ERROR
}

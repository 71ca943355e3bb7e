package com.mopub.common.privacy;

/**
 * Stand-in for the MoPub SDK's ConsentStatus. The stand-in's consent status never changes and no
 * caller names a status, so it names none.
 */
public enum ConsentStatus {
}

package com.mopub.common.privacy;

/**
 * Stand-in for the MoPub SDK's ConsentStatusChangeListener: told when the consent status changes.
 */
public interface ConsentStatusChangeListener {

    void onConsentStateChange(ConsentStatus oldConsentStatus, ConsentStatus newConsentStatus, boolean canCollectPersonalInformation);
}

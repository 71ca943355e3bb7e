package com.mopub.common;

/**
 * Stand-in for the MoPub SDK's SdkInitializationListener: told when initialising has finished.
 */
public interface SdkInitializationListener {

    void onInitializationFinished();
}

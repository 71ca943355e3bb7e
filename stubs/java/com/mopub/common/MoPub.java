package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

/**
 * Stand-in for the MoPub SDK's entry point: initialising sets up the consent manager and then
 * tells the listener, on the main thread, that the SDK is ready. No server is asked.
 */
public class MoPub {

    private static PersonalInfoManager personalInfoManager;

    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        if (personalInfoManager == null) {
            personalInfoManager = new PersonalInfoManager();
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
        }
    }

    /** Null until the SDK has been initialised. */
    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }
}

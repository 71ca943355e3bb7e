package com.mopub.common.privacy;

import android.os.Handler;
import android.os.Looper;

import com.mopub.mobileads.MoPubErrorCode;

/**
 * Stand-in for the MoPub SDK's PersonalInfoManager (GDPR consent). The stand-in serves no ads and
 * collects no personal information, so no consent is asked: there is no consent dialog to load or
 * show, and the consent status never changes.
 */
public class PersonalInfoManager {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The status never changes, so the listener is never called. */
    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
    }

    public void unsubscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
    }

    public boolean shouldShowConsentDialog() {
        return false;
    }

    public void loadConsentDialog(ConsentDialogListener listener) {
        if (listener != null) {
            handler.post(() -> listener.onConsentDialogLoadFailed(MoPubErrorCode.INTERNAL_ERROR));
        }
    }

    /** There is never a loaded dialog, so nothing is shown. */
    public boolean showConsentDialog() {
        return false;
    }
}

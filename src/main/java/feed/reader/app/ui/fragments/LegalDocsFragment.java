/*
 * Builds an alert dialog that shows either the privacy policy or the YouTube terms, picked by the
 * boolean that newInstance stores in the arguments. The message is linkified when the dialog is
 * built, but the links only respond to taps once onStart gives the message view a movement method.
 * The terms have Decline and Accept buttons, while the policy has only OK.
 */
package feed.reader.app.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import feed.reader.app.util.AppPreferences;

import org.jumborss.worldnews.R;

/**
 * Shows the privacy policy, or the YouTube terms that must be accepted before the YouTube screens
 * send any request; accepting them saves the preference those screens check.
 */
public class LegalDocsFragment extends DialogFragment {

    public static LegalDocsFragment newInstance(boolean privacyPolicy) {
        LegalDocsFragment fragment = new LegalDocsFragment();
        Bundle args = new Bundle();
        args.putBoolean("privacy_policy", privacyPolicy);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments or a missing key fall back to the privacy policy, so a dialog created
        // without newInstance still shows something.
        boolean privacyPolicy = getArguments() == null || getArguments().getBoolean("privacy_policy", true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        SpannableString message = new SpannableString(getString(privacyPolicy ? R.string.privacy_policy_text : R.string.youtube_terms_text));
        // This only attaches URL spans to the text. Taps on them are handled only after onStart
        // sets the movement method.
        Linkify.addLinks(message, Linkify.WEB_URLS);
        builder.setMessage(message);
        if (privacyPolicy) {
            builder.setTitle(R.string.privacy_policy).setPositiveButton(R.string.ok, null);
        } else {
            // Decline has no listener, so it just dismisses the dialog and saves nothing. The
            // YouTube screens then still find the terms not accepted.
            builder.setTitle(R.string.youtube_terms).setNegativeButton(R.string.decline, null)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppPreferences.setYoutubeTermsAccepted(getActivity(), true);
                            // The YouTube lists load again on this key, now that requests are allowed.
                            AppPreferences.toggleRefreshAll(getActivity());
                        }
                    });
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart() shows the dialog, so the message view can be looked up only after that
        // call. The null check covers a dialog layout without that view.
        TextView messageView = getDialog().findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}

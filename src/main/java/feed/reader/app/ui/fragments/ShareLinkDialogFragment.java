/*
 * Shows a grid of share targets for an article and sends the subject and link to the one tapped.
 * onCreate reads subject, body and image from the arguments; onCreateDialog builds the grid,
 * strips HTML from the subject for the title, and handles taps. When AppSettings.useDynamicLinks()
 * is true, a tap asks Firebase Dynamic Links to shorten a long link built from the arguments, and
 * if that fails resolveAndShare tries AppUtils.shortenUrl on a background thread before sharing;
 * otherwise the body is shared at once. The body field is shared mutable state: every path
 * overwrites it with the text or link that is finally sent.
 */
package feed.reader.app.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import feed.reader.app.AppSettings;
import feed.reader.app.adapters.SocialShareAdapter;
import feed.reader.app.enums.ShareTarget;
import feed.reader.app.util.AppUtils;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.jumborss.worldnews.R;

public class ShareLinkDialogFragment extends DialogFragment {

    String subject;
    String body;
    String imageUrl;

    /**
     * The bundle is kept whole because buildShareUri and shareToFacebook later read it directly,
     * besides the three keys onCreate extracts.
     */
    public static ShareLinkDialogFragment newInstance(Bundle bundle) {
        ShareLinkDialogFragment frag = new ShareLinkDialogFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) return;

        // Bundle.getString with a default returns "" for a missing key, so these fields are never
        // null once onCreate passes the arguments check.
        subject = getArguments().getString("shareSubject", "");
        body = getArguments().getString("shareBody", "");
        imageUrl = getArguments().getString("shareImage", "");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) return super.onCreateDialog(savedInstanceState);

        GridView gridView = new GridView(getActivity());
        gridView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

        gridView.setHorizontalSpacing(AppUtils.dpToPx(getActivity(), 16.0F));
        gridView.setVerticalSpacing(AppUtils.dpToPx(getActivity(), 16.0F));
        // With AUTO_FIT columns, the 42 dp column width and 16 dp spacing decide how many icons
        // fit per row.
        gridView.setColumnWidth(AppUtils.dpToPx(getActivity(), 42.0F));

        final int pad = AppUtils.dpToPx(getActivity(), 22.0F);
        gridView.setPadding(pad, pad, pad, pad);
        gridView.setClipToPadding(false);

        gridView.setSelector(android.R.color.transparent);
        gridView.setGravity(Gravity.CENTER);
        gridView.setNumColumns(GridView.AUTO_FIT);

        // Keeps the icons laid out left to right in right-to-left locales too.
        if (AppUtils.hasRtlSupport()) {
            gridView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        gridView.setAdapter(new SocialShareAdapter(getActivity()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The position indexes ShareTarget.values() directly, so the adapter must list
                // targets in enum order; position 0 is the first declared constant.
                final ShareTarget shareTarget = ShareTarget.values()[pos];
                final Activity activity = getActivity();

                if (AppSettings.useDynamicLinks()) {
                    shareWithDynamicLink(activity, shareTarget);
                } else {
                    // Facebook receives the original arguments rather than a built bundle, and the
                    // app-link text is not added for it.
                    if (shareTarget.name().equalsIgnoreCase(ShareTarget.FACEBOOK.name())) {
                        AppUtils.shareToFacebook(activity, getArguments(), shareTarget.getPackageName());
                    } else {
                        // add custom text with URL
                        body = getString(R.string.share_via, body, AppSettings.getAppLink());

                        // The body here already carries the share_via text with the app link; the
                        // system chooser target goes through shareWithChooser and every other
                        // target to its own package.
                        if (shareTarget.name().equalsIgnoreCase(ShareTarget.ANDROID.name())) {
                            AppUtils.shareWithChooser(activity, AppUtils.buildShareBundle(subject, body, "", "", ""));
                        } else {
                            AppUtils.shareToApp(activity, AppUtils.buildShareBundle(subject, body, "", "", ""), shareTarget.getPackageName());
                        }
                    }
                }

                // finally dismiss the dialog
                getDialog().dismiss();
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                // Returning true consumes the long press, so it shows the target's label as a
                // toast without also triggering the share click.
                ShareTarget shareTarget = ShareTarget.values()[pos];
                AppUtils.showToast(getActivity(), getString(shareTarget.getLabelRes()), false);
                return true;
            }
        });

        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            try {
                // Jsoup keeps only the text, so "A &amp; <b>B</b>" becomes "A & B"; if parsing
                // throws, the raw subject is kept.
                subject = Jsoup.parse(subject, "", Parser.htmlParser()).text();
            } catch (Exception ignored) {

            }

            String dialogTitle = String.format("%s: %s", getString(R.string.share), subject);
            builder.setView(gridView);
            builder.setTitle(dialogTitle);
            return builder.create();
        }

        return super.onCreateDialog(savedInstanceState);
    }

    private void shareWithDynamicLink(final Activity activity, final ShareTarget shareTarget) {
        // The long link is built from the arguments, not from the body field.
        final Uri longLink = AppUtils.buildShareUri(getArguments());

        // The activity-scoped listener is removed when the activity stops, so a late result does
        // not reach a stopped screen.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(longLink)
                .buildShortDynamicLink().addOnCompleteListener(activity, new OnCompleteListener<ShortDynamicLink>() {
            @Override
            public void onComplete(Task<ShortDynamicLink> task) {
                if (task.isSuccessful()) {
                    final String shortLink = task.getResult().getShortLink().toString();
                    task.getResult().getPreviewLink().toString();

                    // An empty short link leaves the body as it was before the request.
                    if (!TextUtils.isEmpty(shortLink)) {
                        body = shortLink;
                    }

                    final Bundle data = AppUtils.buildShareBundle(subject, body, "", "", "");

                    if (shareTarget.name().equalsIgnoreCase(ShareTarget.FACEBOOK.name())) {
                        AppUtils.shareToFacebook(activity, data, shareTarget.getPackageName());
                    } else if (shareTarget.name().equalsIgnoreCase(ShareTarget.ANDROID.name())) {
                        AppUtils.shareWithChooser(activity, data);
                    } else {
                        AppUtils.shareToApp(activity, data, shareTarget.getPackageName());
                    }
                } else {
                    // On failure the long link becomes the body, which resolveAndShare then tries
                    // to shorten another way.
                    body = longLink.toString();
                    resolveAndShare(activity, shareTarget);
                }
            }
        });
    }

    /**
     * Shortens on a new thread and posts the share back with runOnUiThread; any exception is
     * swallowed, so nothing is shared if one is thrown before posting.
     */
    private void resolveAndShare(final Activity activity, final ShareTarget shareTarget) {
        try {
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failed request (null) or an answer without "id" shares the long link.
                        final JSONObject jsonObject = AppUtils.shortenUrl(body);

                        if (jsonObject != null) {
                            // optString yields "" when "id" is absent, which the empty check below
                            // treats like a failed request.
                            String id = jsonObject.optString("id").trim();

                            if (!TextUtils.isEmpty(id)) {
                                body = id;
                            }
                        }

                        // A null activity means the shortened link is not shared at all.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final Bundle data = AppUtils.buildShareBundle(subject, body, "", "", "");

                                    if (shareTarget.name().equalsIgnoreCase(ShareTarget.FACEBOOK.name())) {
                                        AppUtils.shareToFacebook(activity, data, shareTarget.getPackageName());
                                    } else if (shareTarget.name().equalsIgnoreCase(ShareTarget.ANDROID.name())) {
                                        AppUtils.shareWithChooser(activity, data);
                                    } else {
                                        AppUtils.shareToApp(activity, data, shareTarget.getPackageName());
                                    }
                                }
                            });
                        }
                    } catch (Exception ignored) {

                    }
                }
            });

            thread.start();
        } catch (Exception ignored) {

        }
    }
}

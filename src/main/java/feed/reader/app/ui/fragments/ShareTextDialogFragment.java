/*
 * Offers a grid of share targets for plain text: onCreate takes the body from the "shareBody"
 * argument and uses the app name as subject, and a tap passes both to the chosen target. Compared
 * with ShareLinkDialogFragment there is no Facebook branch and no link shortening; the system
 * chooser target uses shareWithChooser and each other target, Facebook included, goes to its
 * package through shareToApp.
 */
package feed.reader.app.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import feed.reader.app.adapters.SocialShareAdapter;
import feed.reader.app.enums.ShareTarget;
import feed.reader.app.util.AppUtils;

import org.jumborss.worldnews.R;

public class ShareTextDialogFragment extends DialogFragment {

    String title;
    String body;

    public static ShareTextDialogFragment newInstance(Bundle bundle) {
        ShareTextDialogFragment frag = new ShareTextDialogFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set before the arguments check, so it exists even when no arguments were
        // given.
        this.title = getString(R.string.app_name);

        if (getArguments() != null) {
            // No default is given here, so a missing "shareBody" leaves body null.
            body = getArguments().getString("shareBody");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GridView gridView = new GridView(getActivity());
        gridView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

        gridView.setHorizontalSpacing(AppUtils.dpToPx(getActivity(), 16.0F));
        gridView.setVerticalSpacing(AppUtils.dpToPx(getActivity(), 16.0F));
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
                // targets in enum order.
                final ShareTarget shareTarget = ShareTarget.values()[pos];

                // Image and the other extra fields are empty, so only the app-name subject and the
                // body text are sent.
                final Bundle data = AppUtils.buildShareBundle(title, body, "", "", "");

                if (shareTarget.name().equalsIgnoreCase(ShareTarget.ANDROID.name())) {
                    AppUtils.shareWithChooser(getActivity(), data);
                } else {
                    AppUtils.shareToApp(getActivity(), data, shareTarget.getPackageName());
                }

                // finally dismiss the dialog
                getDialog().dismiss();
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                // Returning true consumes the long press, so the label toast shows without a share
                // happening.
                ShareTarget shareTarget = ShareTarget.values()[pos];
                AppUtils.showToast(getActivity(), getString(shareTarget.getLabelRes()), false);
                return true;
            }
        });

        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The dialog title shows the share label followed by the app name, not the shared
            // text.
            String dialogTitle = String.format("%s: %s", getString(R.string.share), title);
            builder.setView(gridView);
            builder.setTitle(dialogTitle);
            return builder.create();
        }

        return super.onCreateDialog(savedInstanceState);
    }
}

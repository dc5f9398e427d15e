/*
 * Shows a frameless full-window dialog that rewards the user for sharing the app on Facebook.
 * initViews wires the close controls to this fragment's onClick. It also stores the share button
 * on the host activity and gives that button its own listener. A tap builds a Facebook ShareDialog
 * with a link to the store listing and registers a callback through a CallbackManager kept on the
 * activity. Only a successful share grants credits and closes the dialog.
 */
package com.android.slidingmenu.landing;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.util.FontUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.quimica.android.R;

public class ShareFacebookFragment extends DialogFragment implements View.OnClickListener {

    private TextView senderName, titleText, subText, otherMomentText;
    private ImageView backImage;
    public LinearLayout optionsContainer;
    /**
     * Besides supplying strings and the typeface, the activity holds shareButton and
     * callbackManager, which this fragment writes.
     */
    public MainActivity activity;

    public ShareFacebookFragment() {
    }

    public ShareFacebookFragment(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.landing_share_facebook, null);
        // fall back to the hosting activity when created without one
        if (activity == null) {
            activity = (MainActivity) getActivity();
        }
        initViews(v);
        return v;
    }

    /**
     * Unlike the other landings, the action button is not routed through onClick; it gets its own
     * anonymous listener below.
     */
    public void initViews(View v) {
        senderName = (TextView) v.findViewById(R.id.senderName);
        otherMomentText = (TextView) v.findViewById(R.id.txtOtherMoment);
        senderName.setText("" + activity.getString(R.string.share_and_win));
        senderName.setTypeface(FontUtils.getTypeface(activity));
        optionsContainer = (LinearLayout) v.findViewById(R.id.containerOptionsBackChat);
        backImage = (ImageView) v.findViewById(R.id.imgBack);
        titleText = (TextView) v.findViewById(R.id.txtTitle);
        subText = (TextView) v.findViewById(R.id.txtSubText);
        // Stored as activity.shareButton, so each new view replaces the activity's reference with
        // its own button.
        activity.shareButton = (Button) v.findViewById(R.id.btnShareFacebook);
        titleText.setTypeface(FontUtils.getTypeface(activity));
        subText.setTypeface(FontUtils.getTypeface(activity));
        otherMomentText.setTypeface(FontUtils.getTypeface(activity));
        backImage.setOnClickListener(this);
        optionsContainer.setOnClickListener(this);
        otherMomentText.setOnClickListener(this);

        activity.shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The Facebook SDK delivers share results through a CallbackManager, so the
                // callback registered below only fires if the activity passes its activity results
                // to activity.callbackManager; each tap replaces the previous manager.
                activity.callbackManager = CallbackManager.Factory.create();
                ShareDialog shareDialog;
                shareDialog = new ShareDialog(activity);
                shareDialog.registerCallback(activity.callbackManager, new FacebookCallback<Sharer.Result>() {

                    // share cancelled
                    @Override
                    public void onCancel() {
                        // Cancel and error only show a toast and leave this dialog open.
                        Toast.makeText(activity, R.string.canceled_post, Toast.LENGTH_SHORT).show();
                    }

                    // share failed
                    @Override
                    public void onError(FacebookException error) {
                        Toast.makeText(activity, R.string.error_share_post_facebook, Toast.LENGTH_SHORT).show();

                    }

                    // share succeeded: claim the reward and close the dialog
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        // Calls the activity's setCredits with an empty first argument and "2",
                        // then dismisses; this is the only path in the share flow that closes the
                        // dialog.
                        activity.setCredits("", "2");
                        ShareFacebookFragment.this.dismiss();
                    }

                });
                // share a link to the store listing when the dialog can show it
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    // The title, description and link (the store page) come from string resources;
                    // the image is on the server.
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentTitle("" + activity.getString(R.string.app_name))
                            .setContentDescription("" + activity.getString(R.string.description_app))
                            .setContentUrl(Uri.parse(activity.getString(R.string.url_google_play)))
                            .setImageUrl(Uri.parse(activity.getString(R.string.url_server) + "/support/piccompartir.png")).build();
                    // When canShow is false, the tap does nothing visible: no dialog appears and
                    // no toast is shown.
                    shareDialog.show(content);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no-frame dialog style with the Holo light theme
        this.setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_DarkActionBar);
    }


    /**
     * Handles only the three close controls; the share button never reaches this method because it
     * has its own listener.
     */
    @Override
    public void onClick(View v) {

        // the back controls close the dialog
        if (v.getId() == R.id.containerOptionsBackChat) {
            this.dismiss();
        } else if (v.getId() == R.id.imgBack) {
            this.dismiss();
        } else if (v.getId() == R.id.txtOtherMoment) {
            this.dismiss();
        }

    }

}

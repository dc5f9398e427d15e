package com.android.slidingmenu.landing;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.o;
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
import com.facebook.e;
import com.facebook.i;
import com.facebook.k;
import com.facebook.share.model.ShareLinkContent;
import com.quimica.android.R;

/**
 * Landing that gives a reward for sharing a link on Facebook. It has no button field of its own;
 * the share button is kept on the activity.
 */
public class ShareFacebookFragment extends o implements View.OnClickListener {

    private TextView senderName, titleText, subText, otherMomentText;
    private ImageView backImage;
    public LinearLayout optionsContainer;
    public MainActivity activity;

    public ShareFacebookFragment() {
    }

    public ShareFacebookFragment(MainActivity a) {
        activity = a;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.landing_share_facebook, null);
        // fall back to the hosting activity when created without one
        if (activity == null) {
            activity = (MainActivity) k();
        }
        initViews(v);
        return v;
    }

    public void initViews(View v) {
        senderName = (TextView) v.findViewById(R.id.senderName);
        otherMomentText = (TextView) v.findViewById(R.id.txtOtherMoment);
        senderName.setText("" + activity.getString(R.string.share_and_win));
        senderName.setTypeface(FontUtils.getHeaderTypeface(activity));
        optionsContainer = (LinearLayout) v.findViewById(R.id.containerOptionsBackChat);
        backImage = (ImageView) v.findViewById(R.id.imgBack);
        titleText = (TextView) v.findViewById(R.id.txtTitle);
        subText = (TextView) v.findViewById(R.id.txtSubText);
        // Stored as activity.spareButton, so each new view replaces the activity's reference with
        // its own button.
        activity.spareButton = (Button) v.findViewById(R.id.btnShareFacebook);
        titleText.setTypeface(FontUtils.getTitleTypeface(activity));
        subText.setTypeface(FontUtils.getBodyTypeface(activity));
        otherMomentText.setTypeface(FontUtils.getBodyTypeface(activity));
        backImage.setOnClickListener(this);
        optionsContainer.setOnClickListener(this);
        otherMomentText.setOnClickListener(this);

        // This button gets its own listener instead of this class's. The class's onClick does not
        // handle its id.
        activity.spareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new manager is made on every tap, so activity.callbackManager always holds the
                // one from the most recent tap.
                activity.callbackManager = e.a_2.a();
                com.facebook.share.a.a_2 shareDialog;
                shareDialog = new com.facebook.share.a.a_2(activity);
                // The result callback is registered before anything is shown, even when the
                // content check below fails.
                shareDialog.a(activity.callbackManager, new i<com.facebook.share.a_2.a_3>() {

                    // share cancelled
                    @Override
                    public void a() {
                        Toast.makeText(activity, R.string.canceled_post, Toast.LENGTH_SHORT).show();
                    }

                    // share failed
                    @Override
                    public void a(k error) {
                        Toast.makeText(activity, R.string.error_share_post_facebook, Toast.LENGTH_SHORT).show();

                    }

                    // share succeeded: claim the reward and close the dialog
                    @Override
                    public void a(com.facebook.share.a_2.a_3 result) {
                        // Only a successful share claims the reward and closes the landing. A
                        // cancel or an error just shows a toast and leaves it open.
                        activity.claimReward("", "2");
                        ShareFacebookFragment.this.a();
                    }

                });
                // share a link to the store listing when the dialog can show it
                if (com.facebook.share.a.a_2.a(ShareLinkContent.class)) {
                    // The title and description come from string resources; the link and the image
                    // are fixed URIs.
                    ShareLinkContent content = new ShareLinkContent.a_2()
                            .b("" + activity.getString(R.string.app_name))
                            .a("" + activity.getString(R.string.description_app))
                            .a(Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID"))
                            .b(Uri.parse("http://static.example/support/piccompartir.png")).a();
                    shareDialog.a(content);
                }
            }
        });
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
    }

    @Override
    public void a_(Bundle savedInstanceState) {
        super.a_(savedInstanceState);
        // no-frame dialog style with the Holo light theme
        this.a(2, android.R.style.Theme_Holo_Light_DarkActionBar);
    }


    @Override
    public void onClick(View v) {

        // the back controls close the dialog
        if (v.getId() == R.id.containerOptionsBackChat) {
            this.a();
        } else if (v.getId() == R.id.imgBack) {
            this.a();
        } else if (v.getId() == R.id.txtOtherMoment) {
            this.a();
        }

    }

}

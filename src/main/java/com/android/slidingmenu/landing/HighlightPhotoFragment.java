package com.android.slidingmenu.landing;

import android.os.Bundle;
import android.support.v4.app.o;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.store.StoreFragment;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.Preferences;
import com.talrodor.flamer.utility.AvatarTransformation;
import com.d.a.t;
import com.quimica.android.R;

/**
 * Landing that asks the user to highlight their photo. It shows the stored avatar, and its button
 * opens the store.
 */
public class HighlightPhotoFragment extends o implements View.OnClickListener {

    private TextView senderName, titleText, subText, otherMomentText;
    public Button actionButton;
    private ImageView backImage, userImage;
    public LinearLayout optionsContainer;
    public MainActivity activity;

    public HighlightPhotoFragment() {
    }

    public HighlightPhotoFragment(MainActivity a) {
        activity = a;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.landing_hightlights_photo, null);
        // fall back to the hosting activity when created without one
        if (activity == null) {
            activity = (MainActivity) k();
        }
        initViews(v);
        return v;
    }

    /**
     * Needs activity to be non-null, because the preference reads, the image load and the
     * typefaces all use it.
     */
    public void initViews(View v) {
        senderName = (TextView) v.findViewById(R.id.senderName);
        otherMomentText = (TextView) v.findViewById(R.id.txtOtherMoment);
        senderName.setText("" + activity.getString(R.string.highlight_your_photo));
        senderName.setTypeface(FontUtils.getHeaderTypeface(activity));
        actionButton = (Button) v.findViewById(R.id.btnHighlightPhoto);
        optionsContainer = (LinearLayout) v.findViewById(R.id.containerOptionsBackChat);
        backImage = (ImageView) v.findViewById(R.id.imgBack);
        userImage = (ImageView) v.findViewById(R.id.imageUserLanding);
        titleText = (TextView) v.findViewById(R.id.txtTitle);
        subText = (TextView) v.findViewById(R.id.txtSubText);

        // Starts empty so that a missing "avatar_user" key falls through to the placeholder
        // branch.
        String imagepath = "";
        // The key is checked before it is read; when it is absent, no read happens.
        if (Preferences.containsKey("avatar_user", activity)) {
            imagepath = Preferences.getString("avatar_user", activity);
        }

        // load the stored avatar, or the placeholder when there is none
        if (imagepath.length() > 0) {
            // Both branches apply an AvatarTransformation, so the photo and the placeholder get
            // the same treatment.
            t.a(activity).a(imagepath).b(R.drawable.no_foto)
                    .a(new AvatarTransformation()).a(userImage);
        } else {
            t.a(activity).a(R.drawable.no_foto).a(new AvatarTransformation())
                    .a(userImage);
        }

        titleText.setTypeface(FontUtils.getTitleTypeface(activity));
        subText.setTypeface(FontUtils.getBodyTypeface(activity));
        otherMomentText.setTypeface(FontUtils.getBodyTypeface(activity));
        actionButton.setTypeface(FontUtils.getBodyTypeface(activity));
        backImage.setOnClickListener(this);
        optionsContainer.setOnClickListener(this);
        otherMomentText.setOnClickListener(this);
        actionButton.setOnClickListener(this);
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

        // the back controls close the dialog, the button opens the store
        switch (v.getId()) {

        case R.id.containerOptionsBackChat:
            this.a();
            break;

        case R.id.imgBack:
            this.a();
            break;
        case R.id.txtOtherMoment:
            this.a();
            break;
        // This uses the same store arguments and tag as the other landings, and it leaves this
        // landing open.
        case R.id.btnHighlightPhoto:
            StoreFragment fr = new StoreFragment(activity, 1);
            fr.a(activity.fragmentManager, "DialogStore.TAG");
            break;
        default:
            break;
        }
    }

}

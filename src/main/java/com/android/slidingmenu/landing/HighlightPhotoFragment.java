/*
 * Shows a frameless full-window dialog that offers to highlight the user's photo, with the user's
 * avatar in the middle. onCreateView makes sure the host activity is known and then calls
 * initViews. initViews wires the views, fills the header from a string resource and loads the
 * avatar whose path is stored under the avatar_user preference. The back image, the options
 * container and the other-moment text dismiss the dialog. The highlight button opens the store
 * dialog on top of it.
 */
package com.android.slidingmenu.landing;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import com.quimica.android.R;
import com.squareup.picasso.Picasso;

public class HighlightPhotoFragment extends DialogFragment implements View.OnClickListener {

    private TextView senderName, titleText, subText, otherMomentText;
    public Button actionButton;
    /**
     * userImage is filled by Picasso in initViews; backImage is one of the close controls.
     */
    private ImageView backImage, userImage;
    public LinearLayout optionsContainer;
    public MainActivity activity;

    public HighlightPhotoFragment() {
    }

    /**
     * Used when code creates the dialog directly; the no-argument constructor leaves activity to
     * be filled from getActivity() in onCreateView.
     */
    public HighlightPhotoFragment(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.landing_hightlights_photo, null);
        // fall back to the hosting activity when created without one
        if (activity == null) {
            activity = (MainActivity) getActivity();
        }
        initViews(v);
        return v;
    }

    /**
     * Needs activity already set, because the preferences lookup, Picasso and the typeface all
     * take it as their context.
     */
    public void initViews(View v) {
        senderName = (TextView) v.findViewById(R.id.senderName);
        otherMomentText = (TextView) v.findViewById(R.id.txtOtherMoment);
        senderName.setText("" + activity.getString(R.string.highlight_your_photo));
        senderName.setTypeface(FontUtils.getTypeface(activity));
        actionButton = (Button) v.findViewById(R.id.btnHighlightPhoto);
        optionsContainer = (LinearLayout) v.findViewById(R.id.containerOptionsBackChat);
        backImage = (ImageView) v.findViewById(R.id.imgBack);
        userImage = (ImageView) v.findViewById(R.id.imageUserLanding);
        titleText = (TextView) v.findViewById(R.id.txtTitle);
        subText = (TextView) v.findViewById(R.id.txtSubText);

        // Stays empty when the key is missing, which selects the placeholder branch; a stored
        // empty string leads to the same branch.
        String imagepath = "";
        if (Preferences.containsKey("avatar_user", activity)) {
            imagepath = Preferences.getString("avatar_user", activity);
        }

        // load the stored avatar, or the placeholder when there is none
        if (imagepath.length() > 0) {
            // If the stored path fails to load, error() swaps in no_foto; both branches use the
            // same AvatarTransformation, so the placeholder is shaped like a real avatar.
            Picasso.with(activity).load(imagepath).error(R.drawable.no_foto)
                    .transform(new AvatarTransformation()).into(userImage);
        } else {
            Picasso.with(activity).load(R.drawable.no_foto).transform(new AvatarTransformation())
                    .into(userImage);
        }

        titleText.setTypeface(FontUtils.getTypeface(activity));
        subText.setTypeface(FontUtils.getTypeface(activity));
        otherMomentText.setTypeface(FontUtils.getTypeface(activity));
        actionButton.setTypeface(FontUtils.getTypeface(activity));
        backImage.setOnClickListener(this);
        optionsContainer.setOnClickListener(this);
        otherMomentText.setOnClickListener(this);
        actionButton.setOnClickListener(this);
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

    @Override
    public void onClick(View v) {

        // the back controls close the dialog, the button opens the store
        switch (v.getId()) {

        case R.id.containerOptionsBackChat:
            this.dismiss();
            break;

        case R.id.imgBack:
            this.dismiss();
            break;
        case R.id.txtOtherMoment:
            this.dismiss();
            break;
        case R.id.btnHighlightPhoto:
            // Opens the store with the same arguments and tag as the chat landing, and leaves this
            // dialog open underneath.
            StoreFragment fr = new StoreFragment(activity, 1);
            fr.show(activity.fragmentManager, "DialogStore.TAG");
            break;
        default:
            break;
        }
    }

}

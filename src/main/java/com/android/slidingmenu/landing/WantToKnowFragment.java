/*
 * Shows a frameless full-window dialog that offers the gold upgrade to find out who someone is.
 * onCreateView makes sure the host activity is known and then calls initViews, which sets the
 * header, applies the typeface and routes four clickable views to onClick. The two back controls
 * only dismiss the dialog. The action button opens the store dialog on top of it. The other-moment
 * text dismisses the dialog and then switches the activity to a new GameFragment.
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
import com.android.slidingmenu.fragments.GameFragment;
import com.android.slidingmenu.store.StoreFragment;
import com.android.slidingmenu.util.FontUtils;
import com.quimica.android.R;

public class WantToKnowFragment extends DialogFragment implements View.OnClickListener {

    private TextView senderName, titleText, subText, otherMomentText;
    public Button actionButton;
    private ImageView backImage;
    public LinearLayout optionsContainer;
    /**
     * Needed by initViews for the typeface, by the store dialog for its fragment manager, and by
     * showFragment when leaving for the game.
     */
    public MainActivity activity;
    
    /**
     * Lets the framework recreate the fragment; activity is then taken from getActivity() in
     * onCreateView.
     */
    public WantToKnowFragment() {
    }

    public WantToKnowFragment(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.landing_want_to_know, null);
        // fall back to the hosting activity when created without one
        if (activity == null) {
            activity = (MainActivity) getActivity();
        }
        initViews(v);
        return v;
    }

    /**
     * Requires activity to be set first; every registered view sends its clicks to this fragment's
     * onClick.
     */
    public void initViews(View v) {
        senderName = (TextView) v.findViewById(R.id.senderName);
        otherMomentText = (TextView) v.findViewById(R.id.txtOtherMoment);
        // The header here is a hard-coded literal rather than a string resource, so it is not
        // localized like the other landings' headers.
        senderName.setText("Descubre quién es");
        senderName.setTypeface(FontUtils.getTypeface(activity));
        // Uses the same button id as the chat landing, so onClick matches it under btnActiveGold.
        actionButton = (Button) v.findViewById(R.id.btnActiveGold);
        optionsContainer = (LinearLayout) v.findViewById(R.id.containerOptionsBackChat);
        backImage = (ImageView) v.findViewById(R.id.imgBack);
        titleText = (TextView) v.findViewById(R.id.txtTitle);
        subText = (TextView) v.findViewById(R.id.txtSubText);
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
        // This uses the same store arguments and tag as the other landings, and it does not call
        // this.dismiss() first.
        case R.id.btnActiveGold:
            StoreFragment fr = new StoreFragment(activity, 1);
            fr.show(activity.fragmentManager, "DialogStore.TAG");
            break;
        case R.id.txtOtherMoment:
            // This is the only back control that goes somewhere else: after this.dismiss() it shows a
            // new GameFragment.
            this.dismiss();
            activity.showFragment( new GameFragment(activity));
            break;
        // Clicks from any other id are ignored.
        default:
            break;
        }
    }

}

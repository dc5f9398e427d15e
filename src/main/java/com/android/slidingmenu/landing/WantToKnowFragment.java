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
import com.android.slidingmenu.fragments.GameFragment;
import com.android.slidingmenu.store.StoreFragment;
import com.android.slidingmenu.util.FontUtils;
import com.quimica.android.R;

/**
 * Landing for finding out who someone is. Its controls match the chat landing, except that "other
 * moment" also opens the game.
 */
public class WantToKnowFragment extends o implements View.OnClickListener {

    private TextView senderName, titleText, subText, otherMomentText;
    public Button actionButton;
    private ImageView backImage;
    public LinearLayout optionsContainer;
    public MainActivity activity;
    
    public WantToKnowFragment() {
    }

    public WantToKnowFragment(MainActivity a) {
        activity = a;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.landing_want_to_know, null);
        // fall back to the hosting activity when created without one
        if (activity == null) {
            activity = (MainActivity) k();
        }
        initViews(v);
        return v;
    }

    /**
     * Needs activity to be non-null, because the typeface lookups below use it.
     */
    public void initViews(View v) {
        senderName = (TextView) v.findViewById(R.id.senderName);
        otherMomentText = (TextView) v.findViewById(R.id.txtOtherMoment);
        // A fixed literal, unlike the other landings, which take their header from string
        // resources.
        senderName.setText("Descubre quién es");
        senderName.setTypeface(FontUtils.getHeaderTypeface(activity));
        actionButton = (Button) v.findViewById(R.id.btnActiveGold);
        optionsContainer = (LinearLayout) v.findViewById(R.id.containerOptionsBackChat);
        backImage = (ImageView) v.findViewById(R.id.imgBack);
        titleText = (TextView) v.findViewById(R.id.txtTitle);
        subText = (TextView) v.findViewById(R.id.txtSubText);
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
        // This uses the same store arguments and tag as the other landings, and it does not call
        // this.a() first.
        case R.id.btnActiveGold:
            StoreFragment fr = new StoreFragment(activity, 1);
            fr.a(activity.fragmentManager, "DialogStore.TAG");
            break;
        case R.id.txtOtherMoment:
            // This is the only back control that goes somewhere else: after this.a() it shows a
            // new GameFragment.
            this.a();
            activity.showFragment( new GameFragment(activity));
            break;
        default:
            break;
        }
    }

}

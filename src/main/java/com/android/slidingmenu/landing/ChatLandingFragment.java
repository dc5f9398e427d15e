/*
 * Shows a frameless full-window dialog that offers the gold upgrade for chatting. onCreateView
 * inflates the chat landing layout, makes sure the host activity is known, and then hands the view
 * to initViews. initViews sets the header text, applies the app typeface and registers this
 * fragment as the click listener for four views. onClick then either dismisses the dialog or opens
 * the store dialog on top of it.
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
import com.quimica.android.R;

public class ChatLandingFragment extends DialogFragment implements View.OnClickListener {

    private TextView senderName, titleText, subText, otherMomentText;
    public Button actionButton;
    private ImageView backImage;
    public LinearLayout optionsContainer;
    /**
     * Supplies strings, the typeface context and the fragment manager for the store, so it must be
     * non-null before initViews runs.
     */
    public MainActivity activity;

    /**
     * Lets the framework recreate the fragment; activity then stays null until onCreateView takes
     * it from getActivity().
     */
    public ChatLandingFragment() {
    }

    public ChatLandingFragment(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // container.
        View v = inflater.inflate(R.layout.landing_chat, null);
        // fall back to the hosting activity when created without one
        if (activity == null) {
            activity = (MainActivity) getActivity();
        }
        initViews(v);
        return v;
    }

    /**
     * Runs only after activity is set, since the header string and every typeface lookup use it;
     * onClick tells the four clickable views apart by their ids.
     */
    public void initViews(View v) {
        senderName = (TextView) v.findViewById(R.id.senderName);
        otherMomentText = (TextView) v.findViewById(R.id.txtOtherMoment);
        senderName.setText("" + activity.getString(R.string.writes_to_all));
        senderName.setTypeface(FontUtils.getTypeface(activity));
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
        case R.id.btnActiveGold:
            // Unlike the other cases, this one does not call this.dismiss() first, so the landing stays
            // in place under the store.
            StoreFragment fr = new StoreFragment(activity, 1);
            fr.show(activity.fragmentManager, "DialogStore.TAG");
            break;
        // The other-moment text is a third way to close the dialog, the same as the two back
        // controls.
        case R.id.txtOtherMoment:
            this.dismiss();
            break;
        // Clicks from any other id are ignored.
        default:
            break;
        }
    }

}

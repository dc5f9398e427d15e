/*
 * Builds one page of a carousel: newInstance stores a title, a message and an image resource id in
 * the arguments bundle. onCreateView reads them back, fills the page's image and two text views,
 * and sets the app font on both texts. slideIn animates the message text in from the right, and it
 * needs onCreateView to have run first, since messageView is only set there.
 */
package com.android.slidingmenu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.slidingmenu.util.FontUtils;
import com.quimica.android.R;

public class AdvantageFragment extends Fragment {

    public TextView messageView;

    /**
     * Values go into the arguments bundle rather than fields, so they are still there when the
     * framework recreates the fragment.
     */
    public static final AdvantageFragment newInstance(String title, String description, int image)
    {
        AdvantageFragment f = new AdvantageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_TITLE", title);
        bundle.putString("EXTRA_MESSAGE", description);
        bundle.putInt("EXTRA_IMAGE", image);

        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final String title = getArguments().getString("EXTRA_TITLE");
        final String description = getArguments().getString("EXTRA_MESSAGE");
        // getInt returns 0 if the key is absent.
        int image = getArguments().getInt("EXTRA_IMAGE");

        View pageView = inflater.inflate(R.layout.register_or_session_viewpager_page, container, false);
        ImageView advantageImage = (ImageView) pageView.findViewById(R.id.imageAdvantagesGold);
        TextView txtTitle = (TextView) pageView.findViewById(R.id.txtTitleGold);
        messageView = (TextView) pageView.findViewById(R.id.txtAdvantagesGold);

        txtTitle.setText(title);
        messageView.setText(description);

        advantageImage.setImageResource(image);

        messageView.setTypeface(FontUtils.getTypeface(getActivity()));
        txtTitle.setTypeface(FontUtils.getTypeface(getActivity()));

        return pageView;
    }

    public void slideIn()
    {
        // creating animation
        TranslateAnimation animation = new TranslateAnimation(500, 0, 0, 0);
        // Moves the text from 500 px right of its place to its place over 800 ms; fill-after keeps
        // it at the end position once the animation ends.
        animation.setDuration(800);
        animation.setFillAfter(true);
        messageView.startAnimation(animation);
    }
}

/*
 * Hosts two child tabs in a FragmentTabHost: "Personas" shows NearPeopleFragment and "Nuevos"
 * shows NewPeopleFragment, each with a custom indicator view from createTabView. A tab-change
 * listener set in onViewCreated restyles the two indicator titles, bold white for the selected tab
 * and grey for the other. The activity's title text is set when the view is created, and onResume
 * may change the tab host's state based on the stored user status.
 */
package com.android.slidingmenu.people;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.quimica.android.R;
import com.wang.avi.AVLoadingIndicatorView;

public class NearTabsFragment extends Fragment {

    /**
     * Set in onCreateView and cleared in onDestroyView; onViewCreated and onResume use it in
     * between.
     */
    private FragmentTabHost tabHost;
    /**
     * Holds whichever tab title was last inflated, selected or unselected; each of those calls
     * reassigns it, so it is not kept per tab.
     */
    public TextView title;
    public TextView badge;
    public ImageView iconFirst;
    public ImageView iconSecond;
    public ImageView iconThird;
    public ImageView iconFourth;
    public TextView caption;
    public AVLoadingIndicatorView loadingIndicator;
    public MainActivity mainActivity;

    public NearTabsFragment() {
    }

    /**
     * The framework re-creates fragments through the no-argument constructor. onCreateView then
     * takes the activity from getActivity().
     */
    public NearTabsFragment(MainActivity activity) {
        // The activity passed here wins over getActivity(), since onCreateView looks it up only
        // while the field is null.
        mainActivity = activity;
    }

    // creacion de cada tab del tab view
    private View createTabView(final Context context, final String text, int pos) {
        // Returns a new indicator view on each call; text is the label shown, and only pos 0 gets
        // the white color.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        title = (TextView) view.findViewById(R.id.title);
        badge = (TextView) view.findViewById(R.id.badge);
        // el primer tab empieza seleccionado
        if (pos == 0) {
            title.setTextColor(Color.WHITE);
            title.setTypeface(FontUtils.getTypeface(mainActivity), Typeface.BOLD);
        } else {
            title.setTextColor(Color.parseColor("#c3c3c3"));
            title.setTypeface(FontUtils.getTypeface(mainActivity));
        }
        title.setTypeface(FontUtils.getTypeface(mainActivity));
        badge.setTypeface(FontUtils.getTypeface(mainActivity));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        title.setText(text);
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        View rootView = inflater.inflate(R.layout.fragment_near, container, false);
        iconFirst = (ImageView) rootView.findViewById(R.id.imageView28);
        iconSecond = (ImageView) rootView.findViewById(R.id.imageView27);
        iconThird = (ImageView) rootView.findViewById(R.id.imageView29);
        iconFourth = (ImageView) rootView.findViewById(R.id.imageView30);
        caption = (TextView) rootView.findViewById(R.id.textView29);
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.avloadingIndicatorView);

        // set de el tabView con el tabhost
        tabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // setup is called before any tab is added so the host has its context, its container and
        // the child fragment manager, which makes the tab fragments children of this one.
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        // The tags "Personas" and "Nuevos" are the ids the change listener compares, and the order
        // of these two calls fixes their widget positions at 0 and 1.
        tabHost.addTab(tabHost.newTabSpec("Personas").setIndicator(createTabView(mainActivity, "Cercanos", 0)), NearPeopleFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("Nuevos").setIndicator(createTabView(mainActivity, "Nuevos", 1)), NewPeopleFragment.class, null);
        return rootView;
    }

    // seleccionar el tab
    public void selectTab(View view) {
        title = (TextView) view.findViewById(R.id.title);
        title.setTextColor(Color.WHITE);
        title.setTypeface(FontUtils.getTypeface(mainActivity), Typeface.BOLD);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Ponemos titulo
        mainActivity.titleText.setText("Cerca de ti");

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // metodos que controlan los tabs seleccionados y no seleccionados
                if (tabId.equals("Personas")) {
                    // Any tab id other than "Personas" is handled as the second tab.
                    selectTab(tabHost.getTabWidget().getChildAt(0));
                    unselectTab(tabHost.getTabWidget().getChildAt(1));
                } else {
                    selectTab(tabHost.getTabWidget().getChildAt(1));
                    unselectTab(tabHost.getTabWidget().getChildAt(0));
                }
            }
        });
    }

    // Tabs no seleccionados
    public void unselectTab(View view) {
        title = (TextView) view.findViewById(R.id.title);
        title.setTextColor(Color.parseColor("#c3c3c3"));
        title.setTypeface(FontUtils.getTypeface(mainActivity));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabHost = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // ajusta las tabulaciones segun el estado del usuario
        if (Preferences.getString("user_status", mainActivity).equals("4")) {
            // Reached only when the stored status is exactly "4"; other values leave the tab host
            // as inflated.
            ViewUtils.setViewState(tabHost, true);
        }
    }
}

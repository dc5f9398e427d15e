/*
 * Builds a two-tab host for the chat screen: the chat list and the chat requests, each with a
 * custom indicator whose title styling marks the selected tab. createTabView inflates each
 * indicator and writes its title and badge views into fields on the shared MainActivity. Because
 * it runs once per tab, the activity keeps the second tab's badge in secondaryText after setup,
 * and RequestChatFragment later writes the request count there. onViewCreated attaches a listener
 * that restyles both indicators by index on every switch. onDestroyView drops the host, and the
 * next onCreateView builds a new one.
 */
package com.android.slidingmenu.fragments2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.fragments.ChatListFragment;
import com.android.slidingmenu.util.FontUtils;
import com.quimica.android.R;

public class ChatTabsFragment extends Fragment {

    /**
     * Set by the one-argument constructor or taken from getActivity() in onCreateView;
     * createTabView and both restyling methods need it to be non-null.
     */
    public MainActivity activity;

    private FragmentTabHost tabHost;

    public ChatTabsFragment() {

    }

    public ChatTabsFragment(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Position 0 gets the white bold selected style and any other position gets the grey #c3c3c3
     * regular style, so the first tab looks selected before any switch happens. Each call
     * overwrites activity.primaryText and activity.secondaryText, so the last call decides which
     * views they point to.
     */
    private View createTabView(final Context context, final String text, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        activity.primaryText = (TextView) view.findViewById(R.id.title);
        activity.secondaryText = (TextView)view.findViewById(R.id.badge);
        if (position == 0) {
            activity.primaryText.setTextColor(Color.WHITE);
            activity.primaryText.setTypeface(FontUtils.getTypeface(activity), Typeface.BOLD);
        }else{
            activity.primaryText.setTextColor(Color.parseColor("#c3c3c3"));
            activity.primaryText.setTypeface(FontUtils.getTypeface(activity));
        }
        activity.secondaryText.setTypeface(FontUtils.getTypeface(activity));
        activity.primaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        activity.primaryText.setText(text);
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // With the no-argument constructor activity is still null here; the cast requires getActivity() to
        // be a MainActivity.
        if(activity == null){
            activity = (MainActivity) getActivity();
        }
        activity.titleText.setText(""+activity.getResources().getString(R.string.messages));
        // The host is built in code and returned as the fragment's root view; setup must run
        // before addTab.
        tabHost = new FragmentTabHost(getActivity());
        tabHost.setup(getActivity(), getChildFragmentManager(), R.layout.fragment_near);
        // The tags "Messages" and "Request" are the ids the change listener compares. The position
        // passed to createTabView matches the order of addTab, which is also the child index the
        // listener uses.
        tabHost.addTab(tabHost.newTabSpec("Messages").setIndicator(createTabView(activity, "Chats", 0)),
                ChatListFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("Request").setIndicator(createTabView(activity, "Solicitudes", 1)),
                RequestChatFragment.class, null);

        return tabHost;
    }

    /**
     * Also points activity.primaryText at this indicator's title, the same as createTabView does.
     */
    public void highlightTab(View view){
        activity.primaryText = (TextView) view.findViewById(R.id.title);
        activity.primaryText.setTextColor(Color.WHITE);
        activity.primaryText.setTypeface(FontUtils.getTypeface(activity), Typeface.BOLD);
    }

    public void unhighlightTab(View view){
        activity.primaryText = (TextView) view.findViewById(R.id.title);
        activity.primaryText.setTextColor(Color.parseColor("#c3c3c3"));
        activity.primaryText.setTypeface(FontUtils.getTypeface(activity));
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Any tab id other than "Messages" is treated as the second tab, so both indicators stay
        // in a consistent highlighted and unhighlighted pair.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {

                if(tabId.equals("Messages")) {
                    highlightTab(tabHost.getTabWidget().getChildAt(0));
                    unhighlightTab(tabHost.getTabWidget().getChildAt(1));
                }
                else {
                    highlightTab(tabHost.getTabWidget().getChildAt(1));
                    unhighlightTab(tabHost.getTabWidget().getChildAt(0));
                }

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view; onCreateView creates a fresh host before onViewCreated uses it
        // again.
        tabHost = null;
    }


}

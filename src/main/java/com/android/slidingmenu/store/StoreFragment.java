/*
 * Shows the store as a frameless dialog holding a tab host with a buy tab and, for users outside
 * the status "4" / genere "2" case, a gold tab. onCreateView binds the tab host and header views
 * into fields on MainActivity, shows the stored like count with a matching icon and colour, and
 * adds the tabs. onViewCreated selects initialTab and wires both back controls to dismiss. The
 * other store fragments reach the tab host through activity.tabHost, which onDestroyView clears
 * again.
 */
package com.android.slidingmenu.store;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.slidingmenu.Analitycs.MyApplication;
import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.Preferences;
import com.quimica.android.R;

public class StoreFragment  extends DialogFragment{	
	
	public MainActivity activity;	
	public int initialTab = 0;
	public ImageView backImage;
	public LinearLayout optionsContainer;

	
    /**
     * With this constructor activity starts null and initialTab 0. activity is then taken from
     * getActivity() when the layout is inflated.
     */
    public StoreFragment() {	 	        
    }
    
    /**
     * Lets the caller pass the MainActivity and choose the tab that opens first; index 1 is the
     * gold tab when it exists.
     */
    public StoreFragment(MainActivity activity,int initialTab) {	 
    	this.activity = activity;
    	this.initialTab = initialTab;        
        
    }       
	
	/**
	 * Each call inflates a tab_layout view and stores its title and badge TextViews on the
	 * activity, replacing those from earlier calls, so after onCreateView they point at the last
	 * tab added.
	 */
	private View buildTabIndicator(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_layout,
				null);

		this.activity.primaryText = (TextView) view.findViewById(R.id.title);
		this.activity.secondaryText = (TextView) view.findViewById(R.id.badge);
		
		this.activity.primaryText.setTypeface(FontUtils.getTypeface(this.activity));
		this.activity.secondaryText.setTypeface(FontUtils.getTypeface(this.activity));

		this.activity.primaryText.setText(text);		
		return view;
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.store_layout, container, false);
		
		if(activity == null)
			activity = (MainActivity)getActivity();
		
		activity.tabHost = (FragmentTabHost)view.findViewById(R.id.tabs);
		optionsContainer = (LinearLayout)view.findViewById(R.id.containerOptionsBackChat);
		backImage = (ImageView)view.findViewById(R.id.imgBack);
		activity.likesText = (TextView)view.findViewById(R.id.txtCreditsStore);
		activity.storeCreditsIcon = (ImageView)view.findViewById(R.id.imgCreditsStore);
			
		// setup has to run before any addTab call on the tab host.
		activity.tabHost.setup(activity, getChildFragmentManager(),R.layout.fragment_near);
		 
		// Without a stored currentLikes value, the header shows 0.
		String credits = "0";

		if(Preferences.containsKey("currentLikes", activity))
			credits = Preferences.getString("currentLikes", activity);
		
		activity.likesText.setText(credits);
			
		// Users with user_status "4" or genere "2" get only the COMPRAR tab; everyone else also
		// gets GOLD at index 1, the tab BuyCreditsFragment switches to.
		if(Preferences.getString("user_status", activity).equals("4") || Preferences.getString("genere", activity).equals("2")){		
						
			activity.tabHost.addTab(activity.tabHost.newTabSpec("COMPRAR").setIndicator(buildTabIndicator(activity, activity.getString(R.string.title_buy_credits))), BuyCreditsFragment.class, null);
			
		}else{
		
			activity.tabHost.addTab(activity.tabHost.newTabSpec("COMPRAR").setIndicator(buildTabIndicator(activity, activity.getString(R.string.title_buy_credits))), BuyCreditsFragment.class, null);
			activity.tabHost.addTab(activity.tabHost.newTabSpec("GOLD").setIndicator(buildTabIndicator(activity, activity.getString(R.string.title_gold))), GoldFragment.class, null);
			
		}
		
		// The count is read again for styling: exactly "0", or no stored value, gives the
		// no_credito icon with #c3c3c3 text; any other string gives the credito icon with #d1a52e
		// text.
		String currentLikes = "0";
		
		if(Preferences.containsKey("currentLikes", activity))
			currentLikes = Preferences.getString("currentLikes", activity);
		
		if(currentLikes.equals("0")) {
			
			activity.storeCreditsIcon.setImageResource(R.drawable.no_credito);
			activity.likesText.setTextColor(Color.parseColor("#c3c3c3"));
			
		} else
		{
			activity.storeCreditsIcon.setImageResource(R.drawable.credito);
			activity.likesText.setTextColor(Color.parseColor("#d1a52e"));
			
		}
		

		return view;		
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Both branches of onCreateView add at least one tab, so initialTab is what gets selected
		// here, and it has to be a valid index for the tabs that were added.
		if(activity.tabHost.getTabWidget().getChildCount() > 0)
			activity.tabHost.setCurrentTab(initialTab);
		else
			activity.tabHost.setCurrentTab(0);
		
		
		activity.tabHost.getTabWidget().setStripEnabled(false);
		
		optionsContainer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {			
				dismiss();				
			}
		});
			
		backImage.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {			
				dismiss();				
			}
		});		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_FRAME with a Holo light theme draws the dialog without its frame.
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_DarkActionBar);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog =  super.onCreateDialog(savedInstanceState);
		// requestFeature has to be called before the dialog gets its content view, so it runs here
		// on the newly created dialog.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);		
		
		return dialog;				
	}
		
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// activity.tabHost stays null from here until the next onCreateView binds it again.
    	activity.tabHost = null;
    }

	@Override
	public void onResume() {			
		super.onResume();		
		// Reports the screen to MyApplication's tracking on every resume, not only the first time
		// it is shown.
		MyApplication.getInstance().trackScreen("fragment store");
							
	}
	
	
}

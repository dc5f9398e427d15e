/*
 * Builds the tab that sells like packs and offers a Facebook share in exchange for free likes.
 * onCreateView binds the views and labels the share button with the reward amount. It then decides
 * which of the share button, the text container and the pass-to-gold container are visible, based
 * on the stored user_status, genere and share_facebook preferences. onViewCreated fills the list
 * from AppHelper.getCreditPacks through a CreditsAdapter. The share button, tab host and callback
 * manager are fields on MainActivity, so this fragment reads and writes that shared state, and a
 * successful share calls activity.setCredits and reapplies the already-shared visibility rules.
 */
package com.android.slidingmenu.store;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.quimica.android.R;

public class BuyCreditsFragment extends Fragment {
	public MainActivity activity;
	public ListView creditsList;	
	public LinearLayout seeGoldContainer;
	public LinearLayout textContainer, passToGoldContainer;
	public TextView goldTitle, goldDescription, giveLikesText;
	public CreditsAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		
		View view = inflater.inflate(R.layout.buy_credits, container, false);
		
		// activity is a public field, so a caller may set it before the view is built; the host is
		// cast to MainActivity only when it is still null.
		if(activity == null)
			activity = (MainActivity)getActivity();
		
		creditsList = (ListView)view.findViewById(R.id.listCredits);	
		seeGoldContainer = (LinearLayout)view.findViewById(R.id.containerSeeGold);
		LinearLayout passGoldStoreContainer = (LinearLayout)view.findViewById(R.id.containerPassGoldStore);
		// The share button lives on the activity, not on this fragment, so activity.shareButton
		// points at the one from the layout inflated last.
		activity.shareButton = (Button)view.findViewById(R.id.btnShareFacebook);
		textContainer = (LinearLayout)view.findViewById(R.id.containerTextPassToGold);
		passToGoldContainer = (LinearLayout)view.findViewById(R.id.containerPassToGold);
		goldTitle = (TextView)view.findViewById(R.id.txtHazteGold);
		goldDescription = (TextView)view.findViewById(R.id.txtGoldDescription);
		giveLikesText = (TextView)view.findViewById(R.id.textView21);
	
		goldDescription.setTypeface(FontUtils.getTypeface(activity));
	
		
	
		activity.shareButton.setTypeface(FontUtils.getTypeface(activity));
		giveLikesText.setTypeface(FontUtils.getTypeface(activity));
		goldTitle.setTypeface(FontUtils.getTypeface(activity));

		
		creditsList.setClickable(false);		
		// The reward on the button defaults to "20" and is replaced by the stored
		// credits_share_facebook value when that key exists, e.g. a stored "30" gives a label
		// ending "GANA 30 LIKES".
		String credits = "20";
		if(Preferences.containsKey("credits_share_facebook", activity))
			credits = Preferences.getString("credits_share_facebook", activity);		
		activity.shareButton.setText("COMPARTE CON FACEBOOK Y GANA "+credits +" LIKES");
		
		
		String genere = Preferences.getString("genere", activity);
		
	
		// Users with user_status "4" or genere "2" get no pass-to-gold offer: once share_facebook
		// is stored, the text, the pass-to-gold container and the share button are all hidden;
		// otherwise only the free-likes text is shown.
		if(Preferences.getString("user_status", activity).equals("4") || genere.equals("2")){	
			
			if(Preferences.containsKey("share_facebook", activity)){
				
				ViewUtils.hide(passToGoldContainer);				
				ViewUtils.hide(textContainer);
				
				ViewUtils.hide(activity.shareButton);				
			
			}else {
			
				ViewUtils.show(textContainer);	
				giveLikesText.setText(""+ activity.getString(R.string.give_free_likes));				
			}
	
		}else{ 
			
			// For every other user the free-likes text is shown here, and a stored share_facebook
			// also reveals the pass-to-gold container; the block further down then replaces that
			// text.
			if(Preferences.containsKey("share_facebook", activity)){

				ViewUtils.show(passToGoldContainer);
				ViewUtils.hide(activity.shareButton);
				
				
			}
			
			ViewUtils.show(textContainer);
			giveLikesText.setText(""+ activity.getString(R.string.give_free_likes));
		
			
				
		}
	
		// Both containers switch the shared tab host to its second tab, which StoreFragment adds
		// as GOLD only for users outside the status "4" / genere "2" case.
		seeGoldContainer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				activity.tabHost.setCurrentTab(1);
			}
		});
		
		passGoldStoreContainer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				activity.tabHost.setCurrentTab(1);				
			}
		});
		
		// Once share_facebook is stored, the pass-to-gold text and both containers are shown to
		// whom the GOLD tab is offered.
		if(Preferences.containsKey("share_facebook", activity) && !Preferences.getString("user_status", activity).equals("4") && !genere.equals("2")){

			ViewUtils.hide(activity.shareButton);
			giveLikesText.setText(""+ activity.getString(R.string.pass_to_gold));
			ViewUtils.show(textContainer);
			ViewUtils.show(passToGoldContainer);
		
			
		}

		
		activity.shareButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
		        // A new CallbackManager is created on each click and stored on the activity,
		        // replacing any earlier one, and the new ShareDialog registers its result callback
		        // with it.
		        activity.callbackManager = CallbackManager.Factory.create();
		        ShareDialog shareDialog = new ShareDialog(activity);

		        shareDialog.registerCallback(activity.callbackManager, new FacebookCallback<Sharer.Result>() {
		            @Override
		            public void onCancel() {
		            	Toast.makeText(activity, R.string.canceled_post, Toast.LENGTH_SHORT).show();
		            }

		            @Override
		            public void onError(FacebookException error) {
		            	Toast.makeText(activity, R.string.error_share_post_facebook, Toast.LENGTH_SHORT).show();
		            }

		            @Override
		            public void onSuccess(Sharer.Result result) {	              
		            	// After setCredits, the view is put into the already-shared state: the
		            	// share button is hidden and the containers follow the same status/genere
		            	// split as in onCreateView.
		            	activity.setCredits("","2");	
		            	
	            		
		        		// Reads genere again when the callback runs, shadowing the value read in
		        		// onCreateView.
		        		String genere = Preferences.getString("genere", activity);		        				            		
		        		
			    		ViewUtils.hide(activity.shareButton);	
		        		
		        		
		        		if(Preferences.getString("user_status", activity).equals("4") || genere.equals("2")){		      
		        			
			    			ViewUtils.hide(passToGoldContainer);	
			        		ViewUtils.hide(textContainer);   
			        					        			
		        		}else{

		        			ViewUtils.show(textContainer);		        				
		        		
			        		giveLikesText.setText(""+ activity.getString(R.string.pass_to_gold));			        		
			        		
			        		ViewUtils.show(passToGoldContainer);				        				        			
		        		}
		        		
		            }
		        });
		   
		        
		        // If a link share cannot be shown, the click only creates and registers the
		        // callback manager and nothing is displayed.
		        if (ShareDialog.canShow(ShareLinkContent.class)) {
		            // The link points at the url_google_play string and the image at
		            // /support/piccompartir.png under url_server.
		            ShareLinkContent linkContent = new ShareLinkContent.Builder()
		                    .setContentTitle(""+ activity.getString(R.string.app_name))
		                    .setContentDescription(""+ activity.getString(R.string.description_app))
		                    .setContentUrl(Uri.parse(activity.getString(R.string.url_google_play)))
		                    .setImageUrl(Uri.parse(activity.getString(R.string.url_server) + "/support/piccompartir.png"))
		                    .build();
		            shareDialog.show(linkContent);
		        }				
			
			}
		});
			
		Log.d("sampleappT", "Statussssssssss   " +Preferences.getString("user_status", activity));
		
		return view;
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {				
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView, so creditsList is already bound when the adapter is attached.
		adapter = new CreditsAdapter(activity, AppHelper.getCreditPacks(activity));	
		creditsList.setAdapter(adapter);				
	}	

}

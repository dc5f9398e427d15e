/*
 * Lets the user rate four traits on range bars, each with a flame image for its level, and saves
 * the ratings to the server. onCreateView recovers the activity and the PhotosResponse, from saved
 * state after a re-creation, then initViews sets the labels from the stored genere value, places
 * the pins through applySeekPins and attaches the listeners. Moving a bar's right pin swaps its
 * flame through setFlameImage. The questions button packs the four right-pin values into a JSON
 * array and calls savePreferences when a network connection exists. On success the values are also
 * stored locally, and applySeekPins prefers them over the server data the next time.
 */
package com.android.slidingmenu.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.Analitycs.MyApplication;
import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.FontUtils;
import com.talrodor.flamer.utility.NetworkUtils;
import com.android.slidingmenu.util.Preferences;
import com.talrodor.flamer.model.PhotosResponse;
import com.appyvet.rangebar.RangeBar;
import com.quimica.android.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends DialogFragment implements OnClickListener{
	
	private ImageView backImage;
	public ImageView dulceImage, apasionadaImage, atrevidaImage, traviesaImage, questionsButton;
	public LinearLayout optionsContainer;
	private TextView titleView, dulceLabel, apasionadaLabel, atrevidaLabel, traviesaLabel;
	public RangeBar dulceBar, apasionadaBar, atrevidaBar, traviesaBar;
	
	public MainActivity activity;
	/**
	 * initViews reads descriptionOptions from this object, so it must come from the constructor or
	 * from saved state before the view is built; onSaveInstanceState stores it for re-creation.
	 */
	public PhotosResponse preferences;
	public EditProfileFragment(){}
	
	public EditProfileFragment(MainActivity context, PhotosResponse preferences){
        this.activity = context;
        this.preferences = preferences;
     }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.edit_profile, null);
        if(activity == null){
			activity = (MainActivity)getActivity();
		}        
        // A fragment the system made again (no-argument constructor) takes its preferences back
        // from the state saved below.
        if(preferences == null && savedInstanceState != null){
			preferences = (PhotosResponse)savedInstanceState.getSerializable("preferences");
		}
        initViews(v);
        
       return v;
	}
     
   public void initViews(View view){
        titleView = (TextView) view.findViewById(R.id.senderName);
        optionsContainer = (LinearLayout)view.findViewById(R.id.containerOptionsBackChat);
        backImage  = (ImageView)view.findViewById(R.id.imgBack);
        dulceLabel = (TextView)view.findViewById(R.id.txtDulce);
        apasionadaLabel = (TextView)view.findViewById(R.id.txtApasionada);
        atrevidaLabel = (TextView)view.findViewById(R.id.txtAtrevida);
        traviesaLabel = (TextView)view.findViewById(R.id.txtTraviesa);
        dulceBar = (RangeBar)view.findViewById(R.id.rangebar_dulce);
        apasionadaBar = (RangeBar)view.findViewById(R.id.rangebar_apasionada);
        atrevidaBar = (RangeBar)view.findViewById(R.id.rangebar_atrevida);
        traviesaBar = (RangeBar)view.findViewById(R.id.rangebar_traviesa);
        dulceImage  = (ImageView)view.findViewById(R.id.img_dulce);
        apasionadaImage  = (ImageView)view.findViewById(R.id.img_apasionada);
        atrevidaImage  = (ImageView)view.findViewById(R.id.img_atrevida);
        traviesaImage  = (ImageView)view.findViewById(R.id.img_traviesa);
        questionsButton  = (ImageView)view.findViewById(R.id.btn_questions);
        
        titleView.setText(""+activity.getResources().getString(R.string.tell_about_me));
        titleView.setTypeface(FontUtils.getTypeface(activity));
        
        String gender;
        // With no genere key the value defaults to "1"; "1" selects the first label of each pair
        // below and any other value, such as "2", selects the second.
        if(Preferences.containsKey("genere", activity))gender = Preferences.getString("genere", activity); else gender = "1"; 
        
        dulceLabel.setText(gender.equals("1") ? getResources().getString(R.string.romantic)
        		: getResources().getString(R.string.sweet));
        apasionadaLabel.setText(gender.equals("1") ? getResources().getString(R.string.retailer)
        		: getResources().getString(R.string.passionate));
        atrevidaLabel.setText(gender.equals("1") ? getResources().getString(R.string.daring)
        		: getResources().getString(R.string.bold));
        traviesaLabel.setText(gender.equals("1") ? getResources().getString(R.string.seductive)
        		: getResources().getString(R.string.naughty));
         
        // Pins are placed before the change listeners are attached, so this first placement does
        // not call setFlameImage.
        applySeekPins(preferences.descriptionOptions);
                          
        backImage.setOnClickListener(this);
        optionsContainer.setOnClickListener(this);
        
        dulceBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
	        @Override
	        public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
	            // Only the right pin index drives the flame; the left pin is ignored, here and in
	            // each bar below.
	            setFlameImage(dulceImage, rightPinIndex);
	        }
	    });
        
        apasionadaBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
	        @Override
	        public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
	            setFlameImage(apasionadaImage, rightPinIndex);
	        }
	    });
        
        atrevidaBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
	        @Override
	        public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
	            setFlameImage(atrevidaImage, rightPinIndex);
	        }
	    });
        
        traviesaBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
	        @Override
	        public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
	            setFlameImage(traviesaImage, rightPinIndex);
	        }
	    });
        
        questionsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {				
				// Options "1" to "4" follow the bar order dulce, apasionada, atrevida, traviesa,
				// the same order applySeekPins reads back by array position.
				JSONObject option1 = new JSONObject();
				JSONObject option2 = new JSONObject();
				JSONObject option3 = new JSONObject();
				JSONObject option4 = new JSONObject();		
				
				try {
					option1.put("option", "1");
					option1.put("value", ""+dulceBar.getRightPinValue());
					
					option2.put("option", "2");
					option2.put("value", ""+apasionadaBar.getRightPinValue());
					
					option3.put("option", "3");
					option3.put("value", ""+atrevidaBar.getRightPinValue());
					
					option4.put("option", "4");
					option4.put("value", ""+traviesaBar.getRightPinValue());
					
					JSONArray array = new JSONArray();
					array.put(option1);
					array.put(option2);
					array.put(option3);
					array.put(option4);
		
					// Without a connection no request or progress dialog is started; only the
					// check_internet modal is shown and the bars keep their values.
					if(NetworkUtils.isNetworkConnected(activity)){
						savePreferences(array);
						Log.wtf("quimicaaaaa", "ense\u00f1o las cartas okkkkkkkkkkkkkkkkkkkkkk");
					}else{
						AppHelper.showModalDialog(activity, "", getResources().getString(R.string.check_internet));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
       }
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
	
	// Shows the flame level 0..10 that matches the pin position; 5 otherwise
	public void setFlameImage(ImageView imageView, int rightIndex){
		// Index 0 to 10 picks the flame of the same number; any other index, such as 12 or -1,
		// falls through to fuego_5.
		switch (rightIndex) {
		case 0:
			imageView.setImageResource(R.drawable.fuego_0);
			return;

		case 1:
			imageView.setImageResource(R.drawable.fuego_1);
			return;

		case 2:
			imageView.setImageResource(R.drawable.fuego_2);
			return;

		case 3:
			imageView.setImageResource(R.drawable.fuego_3);
			return;
			
		case 4:
			imageView.setImageResource(R.drawable.fuego_4);
			return;

		case 5:
			imageView.setImageResource(R.drawable.fuego_5);
			return;

		case 6:
			imageView.setImageResource(R.drawable.fuego_6);
			return;

		case 7:
			imageView.setImageResource(R.drawable.fuego_7);
			return;
			
		case 8:
			imageView.setImageResource(R.drawable.fuego_8);
			return;

		case 9:
			imageView.setImageResource(R.drawable.fuego_9);
			return;

		case 10:
			imageView.setImageResource(R.drawable.fuego_10);
			return;
		}
		
		imageView.setImageResource(R.drawable.fuego_5);
	}
	
	public void savePreferences(JSONArray array){
		// Same progress dialog pattern as the other requests: non-cancelable, with the custom
		// layout set after show().
		final ProgressDialog progressDialog = new ProgressDialog(activity, R.style.CustomDialogTheme);
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setContentView(R.layout.custom_progress_dialog);
		TextView progressText = (TextView) progressDialog.findViewById(R.id.txtProgressDialog);
		progressText.setText(""+getResources().getString(R.string.saving_preferences));
		
		OkHttpClient client = new OkHttpClient();
		FormBody formBody = new FormBody.Builder()
				.add("sessionToken", ""+Preferences.getString("sessionToken", activity))
				.add("descriptionOptions", ""+array.toString())
				.build();

		Request request = new Request.Builder()
				.url(activity.getString(R.string.url_server) + "/api/updateUserPreference")
				.post(formBody)
				.build();

		// Callbacks run on an OkHttp background thread; every view change goes through
		// runOnUiThread.
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				progressDialog.dismiss();
				Looper.prepare();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A failure leaves the fragment open with its bars unchanged, so the user
						// can press the button again.
						AppHelper.showModalDialog(activity, "", ""+getResources().getString(R.string.check_internet));
					}
				});
				Looper.myLooper().quit();
				Looper.loop();
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				// The progress dialog is closed as soon as any response arrives, before the body
				// is parsed.
				progressDialog.dismiss();
				final String responseBody = response.body().string();
				Looper.prepare();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try  {
							try{	
								JSONObject obj = new JSONObject(responseBody); 
								String success = obj.getString("success");

								if(success.equals("true")){
									// The values stored are those the bars show when the reply
									// arrives, under the same keys applySeekPins checks.
									Preferences.putString("dulce",""+dulceBar.getRightPinValue(), activity);
									Preferences.putString("apasionada",""+apasionadaBar.getRightPinValue(), activity);
									Preferences.putString("atrevida",""+atrevidaBar.getRightPinValue(), activity);
									Preferences.putString("traviesa",""+traviesaBar.getRightPinValue(), activity);
									dismiss();
								} else{
									// A reply without success "true" keeps the fragment open and
									// shows the check_internet toast.
									Toast.makeText(activity, R.string.check_internet, Toast.LENGTH_SHORT).show();
								}
							}catch (JSONException e){
								e.printStackTrace();
								Toast.makeText(activity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
							}
						} finally {
							// The body is closed here whatever the parsing outcome.
							response.body().close();
						}
					}
				});
				Looper.myLooper().quit();
				Looper.loop();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, before the dialog is created, so the frameless full-screen theme
		// applies.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_DarkActionBar);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreateView restore the object when the system re-creates the fragment through the
		// no-argument constructor.
		outState.putSerializable("preferences", preferences);
	}
	
	// Locally saved values win over the ones sent by the server
	public void applySeekPins(String options){
		// With no server options all four pins go to index 5, even when values were stored
		// locally.
		if(options != null){
			// Only the dulce key is checked; the other three are expected to exist too, since
			// savePreferences always writes all four together.
			if(Preferences.containsKey("dulce", activity)){
				int d,ap,at,t;
				d = Integer.parseInt(Preferences.getString("dulce", activity));
				ap = Integer.parseInt(Preferences.getString("apasionada", activity)); 
				at = Integer.parseInt(Preferences.getString("atrevida", activity));
				t = Integer.parseInt(Preferences.getString("traviesa", activity));
				
				dulceBar.setSeekPinByIndex(d);
				apasionadaBar.setSeekPinByIndex(ap);
				atrevidaBar.setSeekPinByIndex(at);
				traviesaBar.setSeekPinByIndex(t);				
				return;
			}			
			try {							
				// Entries 0 to 3 are matched to the bars by position, each with a string value:
				// values "3","8","5","2" put dulce at 3, apasionada at 8, atrevida at 5 and
				// traviesa at 2.
				JSONArray array = new JSONArray(options); 
				int d,ap,at,t;
				
				d = Integer.parseInt(array.getJSONObject(0).getString("value"));
				ap = Integer.parseInt(array.getJSONObject(1).getString("value")); 
				at = Integer.parseInt(array.getJSONObject(2).getString("value")); 
				t = Integer.parseInt(array.getJSONObject(3).getString("value"));
				
				dulceBar.setSeekPinByIndex(d);
				apasionadaBar.setSeekPinByIndex(ap);
				atrevidaBar.setSeekPinByIndex(at);
				traviesaBar.setSeekPinByIndex(t);
				
			}catch (JSONException e) {
				// Text that is not a JSON array, or an array with fewer than four entries or a
				// missing value, resets all pins to index 5.
				e.printStackTrace();
				dulceBar.setSeekPinByIndex(5);
				apasionadaBar.setSeekPinByIndex(5);
				atrevidaBar.setSeekPinByIndex(5);
				traviesaBar.setSeekPinByIndex(5);
			}
			
		}else{
			dulceBar.setSeekPinByIndex(5);
			apasionadaBar.setSeekPinByIndex(5);
			atrevidaBar.setSeekPinByIndex(5);
			traviesaBar.setSeekPinByIndex(5);
		}
	}

	@Override
	public void onClick(View view) {
		// Both the back container and the back image close the fragment without saving.
		if (view.getId() == R.id.containerOptionsBackChat) {
			dismiss();
		} else if (view.getId() == R.id.imgBack) {
			dismiss();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		// Reports this screen to the analytics tracker each time the fragment resumes.
		MyApplication.getInstance().trackScreen("fragment edit profile");
	}

}

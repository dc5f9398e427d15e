package com.android.slidingmenu;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.activities.RequestPermisionActivity;
import com.android.slidingmenu.adapters.FriendsAdapter;
import com.android.slidingmenu.adapters.SearchGridAdapter;
import com.android.slidingmenu.fragments.ChatListFragment;
import com.android.slidingmenu.fragments.FavoritesFragment;
import com.android.slidingmenu.fragments.GameFragment;
import com.android.slidingmenu.fragments.LikesFragment;
import com.android.slidingmenu.fragments.MatchesFragment;
import com.android.slidingmenu.fragments.ProfileFragment2;
import com.android.slidingmenu.fragments.SettingsFragment;
import com.android.slidingmenu.fragments2.ChatTabsFragment;
import com.android.slidingmenu.people.NearTabsFragment;
import com.android.slidingmenu.store.StoreFragment;
import com.android.slidingmenu.util.AppException;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.CallbackReceiver;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.Preferences;
import com.android.vending.billing.IInAppBillingService;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.facebook.CallbackManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.quimica.android.R;
import com.squareup.picasso.Picasso;
import com.talrodor.flamer.model.UserProfile;
import com.talrodor.flamer.utility.CircleTransformation;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The signed-in user's screen: a title bar, the content area where showFragment puts each
 * screen, and the side menu that opens them.
 *
 * The fields below the title bar's are the views and lists the screens share: each screen sets
 * the ones it owns (gridView, tabHost, likesText...) when it builds its view.
 */
public class MainActivity extends FragmentActivity {

	public FragmentManager fragmentManager;
	public SlidingMenu slidingMenu;
	public TextView titleText;
	public ImageView sideIcon;

	/**
	 * The title bar's likes counter: its icon and its number. The game points heartIcon and
	 * sideIcon at its like and dislike buttons; creditsIcon stays on the counter.
	 */
	public ImageView heartIcon, creditsIcon;
	public TextView creditsText;
	/** The menu's picture of the user. */
	public ImageView profileImage;
	/** Shown over the game when one of them is visible; the game hides its cards then. */
	public RelativeLayout finishRegisterContainer, personalStatusContainer, questionsContainer, matchContainer;

	/** The store's likes counter (StoreFragment). */
	public TextView likesText;
	public ImageView storeCreditsIcon;
	/** A tab's title and badge (ChatTabsFragment, StoreFragment). */
	public TextView primaryText, secondaryText;
	/** The Facebook share button of the screen shown last. */
	public Button shareButton;
	public CallbackManager callbackManager;
	public GridView gridView;
	public RelativeLayout gridContainer;
	public LinearLayout tabContainer;
	public FragmentTabHost tabHost;
	public SearchGridAdapter menuAdapter;
	/** The chat requests (ChatListFragment fills it, RequestChatFragment lists it). */
	public ArrayList<UserProfile> personsList = new ArrayList<>();
	public FriendsAdapter cardsAdapter;

	private TextView menuNameText;
	/** The menu's entries, each with its count of news (see menuCounter). */
	private ArrayAdapter<String> menuEntries;
	/** Hear GcmService: a message or a match (LOCATION_UPDATED), a notice of the app's (unique_name). */
	private CallbackReceiver pushReceiver, noticeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new user (first_register Y) goes through the onboarding first, which comes back here
		// with finish_tutorial (1 photo uploaded, 2 skipped); from then on the user is no longer new.
		if ("Y".equals(Preferences.getString("first_register", this))) {
			if (!getIntent().hasExtra("finish_tutorial")) {
				startActivity(new Intent(this, RequestPermisionActivity.class));
				finish();
				return;
			}
			Preferences.putString("first_register", "N", this);
		}
		// Notifications of likes, matches and messages are on until the user turns them off.
		for (String key : new String[] {"notification_wallas", "notification_matches", "notification_messages"}) {
			if (!Preferences.containsKey(key, this)) {
				Preferences.putString(key, "Y", this);
			}
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		fragmentManager = getSupportFragmentManager();
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setTypeface(FontUtils.getTypeface(this));
		sideIcon = (ImageView) findViewById(R.id.sideIcon);
		findSharedViews();

		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMenu(R.layout.menu_frame);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		setUpMenu();
		sideIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuEntries.notifyDataSetChanged();
				slidingMenu.toggle();
			}
		});

		listenToPushes();
		showFragment(new GameFragment(this));
	}

	private void findSharedViews() {
		heartIcon = (ImageView) findViewById(R.id.heartIcon);
		creditsIcon = heartIcon;
		creditsText = (TextView) findViewById(R.id.creditsText);
		creditsText.setTypeface(FontUtils.getTypeface(this));
		finishRegisterContainer = (RelativeLayout) findViewById(R.id.containerFinishRegister);
		personalStatusContainer = (RelativeLayout) findViewById(R.id.containerPersonalStatus);
		questionsContainer = (RelativeLayout) findViewById(R.id.containerQuestions);
		matchContainer = (RelativeLayout) findViewById(R.id.containerMatch);
	}

	/** The menu: the user's picture and name, then one entry per main screen. */
	private void setUpMenu() {
		View menu = slidingMenu.getMenu();
		profileImage = (ImageView) menu.findViewById(R.id.profileImage);
		menuNameText = (TextView) menu.findViewById(R.id.txtMenuName);
		menuNameText.setTypeface(FontUtils.getTypeface(this));

		ListView menuList = (ListView) menu.findViewById(R.id.menuList);
		menuEntries = new ArrayAdapter<String>(this, R.layout.row_menu, R.id.menuText, getResources().getStringArray(R.array.menu_items)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				String count = menuCounter(position);
				TextView counter = (TextView) row.findViewById(R.id.menuCounter);
				counter.setText(count);
				counter.setVisibility(count.equals("0") ? View.GONE : View.VISIBLE);
				return row;
			}
		};
		menuList.setAdapter(menuEntries);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showFragment(menuScreen(position));
			}
		});
	}

	/**
	 * The news beside an entry, as GcmService counts them: the new matches (counter_matchs, which
	 * the matches screen clears) and the unread messages (counter_messages, which the chats list
	 * and the open conversation clear); "0" for the other entries.
	 */
	private String menuCounter(int position) {
		String key = position == 4 ? "counter_matchs" : position == 5 ? "counter_messages" : null;
		return key != null && Preferences.containsKey(key, this) ? Preferences.getString(key, this) : "0";
	}

	/** The screen of each entry, in the order of the menu_items array. */
	private Fragment menuScreen(int position) {
		switch (position) {
			case 0:
				return new GameFragment(this);
			case 1:
				return new NearTabsFragment(this);
			case 2:
				return new LikesFragment(this);
			case 3:
				return new FavoritesFragment(this);
			case 4:
				return new MatchesFragment(this);
			case 5:
				return new ChatTabsFragment(this);
			case 6:
				return new ProfileFragment2(this);
			case 7:
				return new StoreFragment(this, 0);
			default:
				return new SettingsFragment(this);
		}
	}

	/**
	 * Puts the fragment in the content area in place of the current screen and closes the menu.
	 */
	public void showFragment(Fragment fragment) {
		if (fragment instanceof DialogFragment) {
			// Screens written as dialogs (the store, the settings) open over the current one.
			((DialogFragment) fragment).show(fragmentManager, fragment.getClass().getSimpleName());
		} else {
			fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commitAllowingStateLoss();
		}
		slidingMenu.showContent();
	}

	/** Brings the menu's picture and name and the likes counter up to the stored profile. */
	public void refreshProfile() {
		refreshProfileUi(profileImage);
		menuNameText.setText(AppHelper.getCapitalizedNickname(this));

		String likes = Preferences.containsKey("currentLikes", this) ? Preferences.getString("currentLikes", this) : "0";
		creditsText.setText(likes);
		updateCreditsColor(likes);
	}

	/** Shows the user's profile picture (avatar_user), round, in the view; no_foto without one. */
	public void refreshProfileUi(ImageView image) {
		String avatar = Preferences.getString("avatar_user", this);
		if (avatar != null && avatar.length() > 0) {
			Picasso.with(this).load(avatar).error(R.drawable.no_foto).transform(new CircleTransformation()).into(image);
		} else {
			Picasso.with(this).load(R.drawable.no_foto).transform(new CircleTransformation()).into(image);
		}
	}

	/** Stores the user's likes and shows them on the counters. */
	public void setLikes(String likes) {
		Preferences.putString("currentLikes", likes, this);
		creditsText.setText(likes);
		if (likesText != null) {
			likesText.setText(likes);
		}
		updateCreditsColor(likes);
	}

	/** At "0" likes the counters turn grey with the empty icon; otherwise gold with the full one. */
	public void updateCreditsColor(String credits) {
		boolean none = "0".equals(credits);
		int color = Color.parseColor(none ? "#c3c3c3" : "#d1a52e");
		int icon = none ? R.drawable.no_credito : R.drawable.credito;

		creditsText.setTextColor(color);
		creditsIcon.setImageResource(icon);
		if (likesText != null) {
			likesText.setTextColor(color);
		}
		if (storeCreditsIcon != null) {
			storeCreditsIcon.setImageResource(icon);
		}
	}

	/**
	 * Gets the user's likes from the server after a reward and shows them: type "1" after a paid
	 * purchase, with its purchase data as credits (the server grants it once: likes, or the gold
	 * account type that becomes user_status), "2" after a completed Facebook share (the server
	 * grants the share's likes once, and share_facebook is stored), "3" when the wait for new
	 * likes is over. The other callers pass "" as credits: the count shown is the server's.
	 */
	public void setCredits(final String credits, final String type) {
		OkHttpClient client = new OkHttpClient();

		FormBody formBody = new FormBody.Builder()
				.add("sessionToken", "" + Preferences.getString("sessionToken", this))
				.add("typeId", type)
				.add("purchaseData", credits)
				.build();

		Request request = new Request.Builder()
				.url(getString(R.string.url_server) + "/api/getCurrentLikes")
				.post(formBody)
				.build();

		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppHelper.showModalDialog(MainActivity.this, "", getString(R.string.check_internet));
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String responseStr = response.body().string();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject json = new JSONObject(responseStr);
							if (json.getString("success").equals("true")) {
								if (type.equals("1")) {
									Preferences.putString("user_status", json.getString("accountTypeID"), MainActivity.this);
									consumePurchase(credits);
								}
								if (type.equals("2")) {
									Preferences.putString("share_facebook", "Y", MainActivity.this);
								}
								setLikes(json.getString("currentLikes"));
							} else {
								AppHelper.showModalDialog(MainActivity.this, "", getString(R.string.check_internet));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(MainActivity.this, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	/**
	 * Asks the user to rate the app. Rating opens the app's store page and stores rate_app, so
	 * the app doesn't ask again; the other button closes the dialog.
	 */
	public void showRatingDialog() {
		final NiftyDialogBuilder modal = NiftyDialogBuilder.getInstance(this);
		modal.withEffect(Effectstype.Slidetop);
		modal.setCustomView(R.layout.modal_general, this);

		((TextView) modal.findViewById(R.id.title)).setText(R.string.rate_app_title);
		((TextView) modal.findViewById(R.id.text)).setText(R.string.rate_app_text);
		Button exitButton = (Button) modal.findViewById(R.id.exit);
		exitButton.setText(R.string.rate_later);
		Button acceptButton = (Button) modal.findViewById(R.id.accept);
		acceptButton.setText(R.string.rate_now);

		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modal.dismiss();
			}
		});
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modal.dismiss();
				Preferences.putString("rate_app", "Y", MainActivity.this);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_google_play))));
			}
		});

		modal.show();
	}

	/** Hears GcmService's broadcasts for as long as this screen exists. */
	private void listenToPushes() {
		pushReceiver = new CallbackReceiver(new CallbackReceiver.Listener() {
			@Override
			public void onReceiveEvent() {
				pushArrived();
			}
		});
		noticeReceiver = new CallbackReceiver(new CallbackReceiver.Listener() {
			@Override
			public void onReceiveEvent() {
				refreshStatus();
			}
		});
		listen(pushReceiver, "LOCATION_UPDATED");
		listen(noticeReceiver, "unique_name");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pushReceiver != null) {
			unregisterReceiver(pushReceiver);
			unregisterReceiver(noticeReceiver);
		}
	}

	/** GcmService's broadcasts come from this app only. */
	private void listen(CallbackReceiver receiver, String action) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, new IntentFilter(action));
		}
	}

	/**
	 * A message or a match arrived (GcmService counted it): the menu shows the new counts, and
	 * the chats list, when it is the screen shown, is loaded again.
	 */
	private void pushArrived() {
		menuEntries.notifyDataSetChanged();
		Fragment shown = fragmentManager.findFragmentById(R.id.frame_container);
		if (shown instanceof ChatTabsFragment) {
			Fragment chats = shown.getChildFragmentManager().findFragmentByTag("Messages");
			if (chats instanceof ChatListFragment && chats.isResumed()) {
				((ChatListFragment) chats).loadAllChats(0);
			}
		}
	}

	/**
	 * The notices account told the user something about the account (a photo reviewed): the
	 * account type the server has now becomes user_status.
	 */
	private void refreshStatus() {
		FormBody formBody = new FormBody.Builder()
				.add("sessionToken", "" + Preferences.getString("sessionToken", this))
				.build();
		Request request = new Request.Builder()
				.url(getString(R.string.url_server) + "/api/getProfile")
				.post(formBody)
				.build();
		new OkHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String responseStr = response.body().string();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject json = new JSONObject(responseStr);
							if (json.getBoolean("success")) {
								Preferences.putString("user_status", json.getString("accountTypeID"), MainActivity.this);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}

	// ---- Purchases (Google Play billing). Each pack is bought on Google Play's purchase screen
	// and granted by the server once the screen answers it paid. ----

	/** The request code of Google Play's purchase screen. */
	private static final int REQUEST_PURCHASE = 1001;

	/** Google Play's billing service, once bound (the first purchase binds it). */
	public IInAppBillingService billingService;
	private ServiceConnection billingConnection;
	/** The type ("inapp" or "subs") of the purchase asked last. */
	private String purchaseType;

	public void buyTenLikes() {
		purchase("likes_10", "inapp");
	}

	public void buySixtyLikes() {
		purchase("likes_60", "inapp");
	}

	public void buyOneHundredThirtyLikes() {
		purchase("likes_130", "inapp");
	}

	public void buyDayGold() {
		purchase("gold_day", "inapp");
	}

	public void subscribeMonthly() {
		purchase("gold_monthly", "subs");
	}

	public void subscribeQuarterly() {
		purchase("gold_quarterly", "subs");
	}

	/** Binds the billing service on the first purchase, then asks it for this one. */
	private void purchase(final String sku, final String type) {
		if (billingConnection != null) {
			askBilling(sku, type);
			return;
		}
		billingConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				billingService = IInAppBillingService.Stub.asInterface(service);
				askBilling(sku, type);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				billingService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (!bindService(intent, billingConnection, Context.BIND_AUTO_CREATE)) {
			askBilling(sku, type);
		}
	}

	/**
	 * Asks the billing service to buy sku and starts its purchase screen, whose answer comes to
	 * onActivityResult; a refusal is told to the user.
	 */
	private void askBilling(String sku, String type) {
		try {
			if (billingService == null) {
				throw new AppException(3, getString(R.string.billing_unavailable));
			}
			Bundle answer = billingService.getBuyIntent(3, getPackageName(), sku, type, Preferences.getString("sessionToken", this));
			PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
			if (answer.getInt("RESPONSE_CODE") != 0 || buyIntent == null) {
				throw new AppException(answer.getInt("RESPONSE_CODE"), getString(R.string.purchase_not_paid));
			}
			purchaseType = type;
			startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
		} catch (AppException e) {
			AppHelper.showModalDialog(this, "", e.getMessage());
		} catch (Exception e) {
			AppException failure = new AppException(6, getString(R.string.purchase_failed), e);
			AppHelper.showModalDialog(this, "", failure.getMessage());
		}
	}

	/**
	 * The purchase screen's answer: paid, the purchase goes to the server, which grants it
	 * (setCredits, type 1); anything else grants nothing and the user is told. Every other
	 * result is the Facebook share's.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PURCHASE) {
			if (callbackManager != null) {
				callbackManager.onActivityResult(requestCode, resultCode, data);
			}
			return;
		}
		try {
			int response = data == null ? 1 : data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
			if (resultCode != RESULT_OK || response != 0 || purchaseData == null) {
				throw new AppException(response, getString(R.string.purchase_not_paid));
			}
			setCredits(purchaseData, "1");
		} catch (AppException e) {
			AppHelper.showModalDialog(this, "", e.getMessage());
		}
	}

	/** A granted one-time purchase ("inapp") is used up, so that it can be bought again. */
	private void consumePurchase(String purchaseData) throws JSONException {
		if (!"inapp".equals(purchaseType) || billingService == null) {
			return;
		}
		try {
			billingService.consumePurchase(3, getPackageName(), new JSONObject(purchaseData).getString("purchaseToken"));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}

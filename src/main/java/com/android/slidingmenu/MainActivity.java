package com.android.slidingmenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.slidingmenu.util.FontUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.quimica.android.R;

/**
 * The signed-in user's screen: a title bar, the content area where showFragment puts each
 * screen, and the side menu that opens them.
 */
public class MainActivity extends FragmentActivity {

	public FragmentManager fragmentManager;
	public SlidingMenu slidingMenu;
	public TextView titleText;
	public ImageView sideIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		fragmentManager = getSupportFragmentManager();
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setTypeface(FontUtils.getTypeface(this));
		sideIcon = (ImageView) findViewById(R.id.sideIcon);

		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMenu(R.layout.menu_frame);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		sideIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.toggle();
			}
		});
	}

	/**
	 * Puts the fragment in the content area in place of the current screen and closes the menu.
	 */
	public void showFragment(Fragment fragment) {
		fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commitAllowingStateLoss();
		slidingMenu.showContent();
	}

	@Override
	public void onBackPressed() {
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}

	// ---- Purchases (Google Play billing; group E). Each pack asks the billing service and is
	// granted only when the service answers it paid. ----

	/** Google Play's billing service, once bound (the first purchase binds it). */
	public com.android.vending.billing.IInAppBillingService billingService;
	private android.content.ServiceConnection billingConnection;

	public void buyTenLikes() {
		purchase("likes_10", "inapp", 10);
	}

	public void buySixtyLikes() {
		purchase("likes_60", "inapp", 60);
	}

	public void buyOneHundredThirtyLikes() {
		purchase("likes_130", "inapp", 130);
	}

	public void buyDayGold() {
		purchase("gold_day", "inapp", 0);
	}

	public void subscribeMonthly() {
		purchase("gold_monthly", "subs", 0);
	}

	public void subscribeQuarterly() {
		purchase("gold_quarterly", "subs", 0);
	}

	/** Binds the billing service on the first purchase, then asks it for this one. */
	private void purchase(final String sku, final String type, final int likes) {
		if (billingConnection != null) {
			askBilling(sku, type, likes);
			return;
		}
		billingConnection = new android.content.ServiceConnection() {
			@Override
			public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
				billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
				askBilling(sku, type, likes);
			}

			@Override
			public void onServiceDisconnected(android.content.ComponentName name) {
				billingService = null;
			}
		};
		android.content.Intent intent = new android.content.Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (!bindService(intent, billingConnection, android.content.Context.BIND_AUTO_CREATE)) {
			askBilling(sku, type, likes);
		}
	}

	/**
	 * Asks the billing service to buy sku. Paid, a likes pack adds its likes to the counter
	 * (consumed, so it can be bought again) and a gold one makes the user gold (user_status 4);
	 * any other answer grants nothing and the user is told why.
	 */
	private void askBilling(String sku, String type, int likes) {
		try {
			if (billingService == null) {
				throw new com.android.slidingmenu.util.AppException(3, getString(R.string.billing_unavailable));
			}
			android.os.Bundle answer = billingService.getBuyIntent(3, getPackageName(), sku, type, com.android.slidingmenu.util.Preferences.getString("sessionToken", this));
			String purchaseData = answer.getString("INAPP_PURCHASE_DATA");
			if (answer.getInt("RESPONSE_CODE") != 0 || purchaseData == null) {
				throw new com.android.slidingmenu.util.AppException(answer.getInt("RESPONSE_CODE"), getString(R.string.purchase_not_paid));
			}
			if (type.equals("inapp")) {
				billingService.consumePurchase(3, getPackageName(), new org.json.JSONObject(purchaseData).getString("purchaseToken"));
			}
			if (likes > 0) {
				String current = com.android.slidingmenu.util.Preferences.containsKey("currentLikes", this) ? com.android.slidingmenu.util.Preferences.getString("currentLikes", this) : "0";
				setLikes("" + (Integer.parseInt(current) + likes));
			} else {
				com.android.slidingmenu.util.Preferences.putString("user_status", "4", this);
			}
		} catch (com.android.slidingmenu.util.AppException e) {
			com.android.slidingmenu.util.AppHelper.showModalDialog(this, "", e.getMessage());
		} catch (Exception e) {
			com.android.slidingmenu.util.AppException failure = new com.android.slidingmenu.util.AppException(6, getString(R.string.purchase_failed), e);
			com.android.slidingmenu.util.AppHelper.showModalDialog(this, "", failure.getMessage());
		}
	}
}

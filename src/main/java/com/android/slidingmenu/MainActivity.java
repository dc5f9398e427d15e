package com.android.slidingmenu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.slidingmenu.activities.RequestPermisionActivity;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.Preferences;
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
}

/*
 * Robolectric tests of MainActivity for a signed-in user against the stub server. Each test builds
 * the activity, waits until an expected API path appears in server.requested(), and then checks
 * which fragment is on screen. screen() checks for a fragment tagged with the class's simple name
 * before it reads R.id.frame_container, so a screen added by tag is found even while the frame
 * still holds the earlier content.
 */
package com.quimica.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.fragments.FavoritesFragment;
import com.android.slidingmenu.fragments.GameFragment;
import com.android.slidingmenu.fragments.LikesFragment;
import com.android.slidingmenu.fragments.MatchesFragment;
import com.android.slidingmenu.fragments.ProfileFragment2;
import com.android.slidingmenu.fragments.SettingsFragment;
import com.android.slidingmenu.fragments2.ChatTabsFragment;
import com.android.slidingmenu.people.NearTabsFragment;
import com.android.slidingmenu.store.StoreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen, its home content and its side menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends AppTestCase {

	/** The screen a menu entry opened: a dialog screen by its tag, or the content. */
	private static Fragment screen(MainActivity main, Class<?> type) {
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
		return dialog != null ? dialog : main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	@Test
	public void afterLogInTheGameIsHomeWithTheLikesCounter() throws Exception {
		// The likes are set both on the server user and in the stored "currentLikes" preference,
		// so the "7" asserted in creditsText does not depend on which of the two the activity
		// reads.
		signedIn("Ana", "2").currentLikes = 7;
		putPref("currentLikes", "7");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> server.requested().contains("/api/findNewPeople"));
		assertTrue(screen(main, GameFragment.class) instanceof GameFragment);
		assertTrue(shown(main.titleText));
		assertEquals("7", main.creditsText.getText().toString());
	}

	@Test
	public void theMenuOpensEachMainScreen() throws Exception {
		signedIn("Ana", "2");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Class<?>[] screens = {GameFragment.class, NearTabsFragment.class, LikesFragment.class, FavoritesFragment.class,
				MatchesFragment.class, ChatTabsFragment.class, ProfileFragment2.class, StoreFragment.class, SettingsFragment.class};
		// Aligned by index with screens: the API path each menu entry is expected to call first,
		// or null for the last two entries, which are checked without waiting on any request.
		String[] firstRequests = {"/api/findNewPeople", "/api/findNewPeople", "/api/getMyUsers", "/api/getMyUsers",
				"/api/getMyUsers", "/api/getAllChats", "/api/getProfile", null, null};
		ListView menu = (ListView) main.slidingMenu.getMenu().findViewById(R.id.menuList);
		for (int i = 0; i < screens.length; i++) {
			main.slidingMenu.showMenu();
			// Counting requests before the click limits the wait to paths sent afterwards.
			// Otherwise the game's earlier /api/findNewPeople would satisfy the wait for the
			// second entry at once.
			final int before = server.requested().size();
			// Menu position i is taken to open screens[i]. The menu is shown again every round
			// because the assert below expects opening a screen to close it.
			menu.performItemClick(menu.getChildAt(i), i, i);
			final String expected = firstRequests[i];
			waitFor(() -> expected == null || server.requested().subList(before, server.requested().size()).contains(expected));
			assertEquals(screens[i], screen(main, screens[i]).getClass());
			assertTrue(screen(main, screens[i]).getView().isShown());
			assertFalse(main.slidingMenu.isMenuShowing());
		}
	}
}

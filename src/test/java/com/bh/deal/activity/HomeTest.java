package com.bh.deal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.deal.R;
import com.bh.deal.drawer.MenuDrawer;
import com.bh.deal.util.StringConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestCase {

	private static HomeActivity startHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor(() -> list(home).getAdapter() != null);
		return home;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.flash_listview);
	}

	private static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the view id (0: none) and waits for the feed it loads; returns the header, e.g. "All deals (24 deals)". */
	private static String feed(HomeActivity home, int id) {
		if (id != 0) {
			tap(home, id);
		}
		waitFor(() -> list(home).getAdapter() != null || home.findViewById(R.id.no_result_layout).isShown());
		return text(home, R.id.category_type) + " " + text(home, R.id.deals_num);
	}

	/** Scrolls the feed to its end as a user would and tells the app's scroll listener the list stopped. */
	static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 2); // the last deal: the footer can't be selected
		waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
	}

	/** A finger put on the list's last row, the loading footer, and taken off. */
	static void tapFooter(ListView list) {
		list.setSelection(list.getCount() - 2); // the last deal: the footer can't be selected
		waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		View footer = list.getChildAt(list.getChildCount() - 1);
		press(list, (footer.getTop() + footer.getBottom()) / 2f, MotionEvent.ACTION_UP);
	}

	/** Opens the picker Home asked for, taps the row named name and hands its result back to Home. */
	private static void pick(HomeActivity home, Class<? extends Activity> type, int listId, String name) {
		Intent asked = shadowOf(home).getNextStartedActivity();
		assertEquals(type.getName(), asked.getComponent().getClassName());
		Activity picker = Robolectric.buildActivity(type, asked).setup().get();
		ListView rows = (ListView) picker.findViewById(listId);
		waitFor(() -> rows.getAdapter() != null);
		int row = 0;
		while (!rows.getAdapter().getItem(row).equals(name)) {
			row++;
		}
		rows.performItemClick(null, row, row);
		assertTrue(picker.isFinishing());
		shadowOf(home).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Job 3: the feed shows its first page and loads the next ones when the list is scrolled to its end. */
	@Test
	public void feedLoadsPagesOnScroll() {
		HomeActivity home = startHome();
		ListView list = list(home);
		assertEquals("All deals (24 deals)", feed(home, 0));
		assertEquals(11, list.getCount()); // 10 rows and the loading footer
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Norvane Headphones 1 $20.8 $25.0 37+", ((TextView) row.findViewById(R.id.flash_item_name)).getText()
				+ " " + ((TextView) row.findViewById(R.id.price)).getText() + " "
				+ ((TextView) row.findViewById(R.id.list_price)).getText() + " "
				+ ((TextView) row.findViewById(R.id.bought_num)).getText());
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0); // not at the end yet
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(11, list.getCount());
		tapFooter(list); // the footer is no deal: nothing pops up
		assertEquals(null, ShadowDialog.getLatestDialog());
		scrollToEnd(list);
		waitFor(() -> list.getCount() == 21);
		scrollToEnd(list);
		waitFor(() -> list.getCount() == 25);
		scrollToEnd(list); // all pages are in
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(25, list.getCount());
		assertTrue(((TextView) list.getAdapter().getView(23, null, list).findViewById(R.id.flash_item_name))
				.getText().toString().endsWith(" 24"));
	}

	/** Job 3: a failed load shows the network prompt and a tap on it retries, a failed next page is asked again; no match shows the no-result panel. */
	@Test
	public void feedFailureAndNoResult() throws Exception {
		cutServer();
		HomeActivity home;
		try {
			home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			waitFor(() -> home.findViewById(R.id.network_prompt).isShown());
			assertFalse(home.findViewById(R.id.content_body).isShown());
		} finally {
			useServer(server);
		}
		assertEquals("All deals (24 deals)", feed(home, R.id.network_prompt));
		cutServer();
		try {
			scrollToEnd(list(home));
			waitFor(() -> StringConstants.NETWORK_CONNECTION_PROMPT.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(11, list(home).getCount());
		} finally {
			useServer(server);
		}
		scrollToEnd(list(home)); // back online the same page is asked again
		waitFor(() -> list(home).getCount() == 21);

		tap(home, R.id.search_bar);
		((TextView) home.findViewById(R.id.search_key)).setText("nothing like this");
		feed(home, R.id.search_button);
		assertTrue(home.findViewById(R.id.no_result_layout).isShown());
	}

	/** Issue 5 / job 4: the menu opens and closes from its button, the Menu and Back keys and a bezel drag. */
	@Test
	public void menuOpensAndCloses() {
		HomeActivity home = startHome();
		MenuDrawer drawer = (MenuDrawer) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		View content = drawer.getChildAt(1);
		float menuSize = home.getResources().getDimension(R.dimen.slidingmenu_offset);

		tap(home, R.id.home_menu_btn);
		assertTrue(drawer.isMenuVisible());
		waitFor(() -> content.getTranslationX() == menuSize);
		tap(home, R.id.home_menu_btn);
		assertFalse(drawer.isMenuVisible());
		waitFor(() -> content.getTranslationX() == 0);
		home.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		assertTrue(drawer.isMenuVisible());
		home.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		assertFalse(drawer.isMenuVisible());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(drawer.isMenuVisible());

		home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		Dialog quit = ShadowDialog.getLatestDialog();
		assertTrue(quit.isShowing() && drawer.isMenuVisible());
		quit.findViewById(R.id.priceoz_dialog_cancel_btn_id).performClick();
		assertFalse(quit.isShowing());

		drag(drawer, menuSize + 100, menuSize - 100); // leftward drag on the content closes
		assertFalse(drawer.isMenuVisible());
		waitFor(() -> content.getTranslationX() == 0);
		drag(drawer, 300, 400); // a drag that starts outside the bezel does nothing
		assertFalse(drawer.isMenuVisible());
		drag(drawer, 10, 200);
		assertTrue(drawer.isMenuVisible());
		waitFor(() -> content.getTranslationX() == menuSize);
		drag(drawer, menuSize + 20, menuSize + 20); // a tap on the visible strip of content closes
		assertFalse(drawer.isMenuVisible());
	}

	private static void drag(View drawer, float from, float to) {
		long now = System.currentTimeMillis();
		drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 100, 0));
		drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
		drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, to, 100, 0));
		drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, to, 100, 0));
	}

	/** Job 4: the menu header opens Login when logged out, shows the user and opens My account when logged in; sign out asks to quit. */
	@Test
	public void menuHeaderAndSignOut() {
		HomeActivity home = startHome();
		assertFalse(home.findViewById(R.id.personnal_basic_info).isShown());
		tap(home, R.id.personal_info_without_login);
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		tap(home, R.id.sign_out);
		Dialog quit = ShadowDialog.getLatestDialog();
		assertTrue(quit.isShowing());
		quit.findViewById(R.id.priceoz_dialog_cancel_btn_id).performClick();

		logIn("1", "Demo User", "demo@deals.example", "7");
		HomeActivity again = startHome();
		assertEquals("Demo User", text(again, R.id.personal_name_text));
		assertEquals("demo@deals.example", text(again, R.id.personal_account_text));
		assertFalse(again.findViewById(R.id.personal_info_without_login).isShown());
		tap(again, R.id.personnal_basic_info);
		assertEquals(MyAccountActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 5: Today's deals reloads the feed with new deals only, All deals without; the title follows. */
	@Test
	public void todayAndAllDeals() {
		HomeActivity home = startHome();
		assertEquals("Today's deals (8 deals)", feed(home, R.id.today_deals));
		assertEquals("Today's deals", text(home, R.id.title));
		assertEquals("All deals (24 deals)", feed(home, R.id.all_deals));
		assertEquals("All deals", text(home, R.id.title));
	}

	/** Job 6: a category picked from the menu shows the feed for that category with Refine. */
	@Test
	public void browseByCategory() {
		HomeActivity home = startHome();
		tap(home, R.id.all_category);
		pick(home, AllCategoryActivity.class, R.id.all_category_list, "Electronics");
		assertEquals("Electronics (8 deals)", feed(home, 0));
		assertEquals("Search result", text(home, R.id.title));
		assertTrue(home.findViewById(R.id.refine).isShown());
	}

	/** Job 7: a store picked from the menu (AllStoreActivity) shows the feed for that store; leaving it keeps the feed. */
	@Test
	public void browseByStore() {
		HomeActivity home = startHome();
		tap(home, R.id.all_store);
		Intent asked = shadowOf(home).getNextStartedActivity();
		Activity picker = Robolectric.buildActivity(AllStoreActivity.class, asked).setup().get();
		tap(picker, R.id.back); // left without a pick: the feed stays
		shadowOf(home).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("All deals (24 deals)", feed(home, 0));
		tap(home, R.id.all_store);
		pick(home, AllStoreActivity.class, R.id.all_store_list, "Acorn Market");
		assertEquals("Acorn Market (5 deals)", feed(home, 0));
	}

	/** Job 8: the advanced search form filled by keyword and pickers searches for its conditions; Refine prefills it. */
	@Test
	public void advancedSearch() {
		HomeActivity home = startHome();
		tap(home, R.id.advanced_search);
		assertEquals("Search for deals", text(home, R.id.title));
		TextView key = (TextView) home.findViewById(R.id.search_key);
		key.setText("Norvane Headphones");
		assertTrue(home.findViewById(R.id.search_key_cancel).isShown());
		tap(home, R.id.category_more);
		pick(home, AllCategoryActivity.class, R.id.all_category_list, "Electronics");
		tap(home, R.id.brand_more);
		pick(home, AllBrandActivity.class, R.id.all_category_list, "Norvane");
		assertEquals("Norvane", text(home, R.id.brand_name));
		tap(home, R.id.brand_cancel);
		assertEquals("All", text(home, R.id.brand_name));
		tap(home, R.id.store_more);
		pick(home, AllStoreActivity.class, R.id.all_store_list, "Acorn Market");
		assertEquals("Acorn Market&Electronics&Norvane Headphones (5 deals)", feed(home, R.id.search_button));

		tap(home, R.id.refine);
		assertEquals("Norvane Headphones", text(home, R.id.search_key));
		assertEquals("Electronics", text(home, R.id.category_name));
		assertEquals("Acorn Market", text(home, R.id.store_name));
		tap(home, R.id.search_key_cancel);
		assertEquals("", text(home, R.id.search_key));
		assertFalse(home.findViewById(R.id.search_key_cancel).isShown());
	}

	/** Job 9: a tapped deal pops up its name and price; price opens the shop page, view the detail, save keeps the deal. */
	@Test
	public void dealPopup() {
		logIn("1", "Demo User", "demo@deals.example", "7");
		HomeActivity home = startHome();
		list(home).performItemClick(null, 3, 3);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals("Norvane Headphones 4", ((TextView) popup.findViewById(R.id.product_name)).getText().toString());
		assertEquals("$24.8", ((TextView) popup.findViewById(R.id.price)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) popup.findViewById(R.id.product_img)).getDrawable()).getBitmap());
		popup.findViewById(R.id.price).performClick();
		assertEquals(StringConstants.API_HEAD + "/url3?store_id=1&spid=5004",
				shadowOf(home).getNextStartedActivity().getStringExtra("url"));
		popup.findViewById(R.id.view_text).performClick();
		assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("api_url").endsWith("/api/sku?spid=5004"));
		popup.findViewById(R.id.save_num).performClick();
		// AsyncTasks run one at a time, so the favourites are asked for after the add is answered
		CollectionResultActivity saved = Robolectric.buildActivity(CollectionResultActivity.class).setup().get();
		GridView grid = (GridView) saved.findViewById(R.id.collection_gridview);
		waitFor(() -> grid.getAdapter() != null);
		String names = ";";
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names += ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_name)).getText() + ";";
		}
		assertTrue(names.contains(";Norvane Headphones 4;"));
		assertEquals("(24 deals)", ((TextView) home.findViewById(R.id.deals_num)).getText().toString());

		popup.findViewById(R.id.dialog_body).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(popup.isShowing()); // a touch on the body keeps it, one outside closes it
		popup.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(popup.isShowing());
	}
}

package com.bh.deal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.deal.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class PickersTest extends AppTestCase {

	private HomeActivity mHome;
	private Intent mStarted;

	/** Builds Home, taps the given row and starts the picker with the intent Home built. */
	private <T extends Activity> T open(Class<T> picker, int... rows) {
		mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
		for (int row : rows) {
			mHome.findViewById(row).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		mStarted = shadowOf(mHome).getNextStartedActivity();
		assertEquals(picker.getName(), mStarted.getComponent().getClassName());
		return Robolectric.buildActivity(picker, mStarted).setup().get();
	}

	private static ListView loaded(Activity picker, int id, int count) {
		ListView list = (ListView) picker.findViewById(id);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	private static String row(ListView list, int position) {
		return list.getAdapter().getItem(position).toString();
	}

	/** Taps a row and hands the picker's result back to Home; returns that result. */
	private Intent pick(Activity picker, ListView list, int position) {
		list.performItemClick(null, position, position);
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		shadowOf(mHome).receiveResult(mStarted, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	/** Job 19: store index pages, two-word search (no other page under it), letter filter with overlay, tap returns the store. */
	@Test
	public void storeIndexPagesFiltersSearchesAndReturnsStore() {
		AllStoreActivity stores = open(AllStoreActivity.class, R.id.all_store);
		ListView list = loaded(stores, R.id.all_store_list, 36);
		assertEquals("Acorn Market", row(list, 0));
		list.setSelection(35);
		loaded(stores, R.id.all_store_list, 40);
		assertEquals("Harbor Traders", row(list, 39));

		EditText search = (EditText) stores.findViewById(R.id.search_edittext);
		View icon = stores.findViewById(R.id.search_icon);
		icon.performClick(); // empty key: nothing is asked, the list stays
		assertEquals(40, list.getAdapter().getCount());
		search.setText("out");
		icon.performClick();
		loaded(stores, R.id.all_store_list, 8);
		search.setText("Cobalt Shop");
		icon.performClick();
		loaded(stores, R.id.all_store_list, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the result is laid out
		AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				return null;
			}
		}.execute(); // runs after any page the layout asked for
		waitFor(() -> after.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(1, list.getAdapter().getCount());

		touch(stores, MotionEvent.ACTION_DOWN, 1);
		TextView overlay = overlay(stores);
		assertEquals("B", overlay.getText().toString());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		loaded(stores, R.id.all_store_list, 5);
		assertTrue(row(list, 4).startsWith("B"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(View.GONE, overlay.getVisibility());

		Intent result = pick(stores, list, 2);
		assertEquals("8", result.getStringExtra("store_id"));
		assertEquals("Bayside Shop", result.getStringExtra("store_name"));
		waitFor(() -> "Bayside Shop".equals(((TextView) mHome.findViewById(R.id.category_type)).getText().toString()));
	}

	/** Issue 4 / job 19: a touch on the laid-out letter strip reports the letter under it, once per change; the emptied list stays safe to press. */
	@Test
	public void letterStripReportsLetterOncePerChange() throws Exception {
		AllStoreActivity stores = open(AllStoreActivity.class, R.id.all_store);
		ListView list = loaded(stores, R.id.all_store_list, 36);
		cutServer();
		try {
			touch(stores, MotionEvent.ACTION_DOWN, 3);
			assertEquals(0, list.getAdapter().getCount());
			press(list, 10, MotionEvent.ACTION_CANCEL); // on the first row: the list was told it is emptied, so a press while the stores load (or fail) is safe
		} finally {
			useServer(server);
		}
		touch(stores, MotionEvent.ACTION_UP, 3);
		touch(stores, MotionEvent.ACTION_DOWN, 3); // a new touch reports again
		loaded(stores, R.id.all_store_list, 5);
		touch(stores, MotionEvent.ACTION_MOVE, 3); // same letter: no new request clears the list
		assertEquals(5, list.getAdapter().getCount());
		touch(stores, MotionEvent.ACTION_MOVE, 5);
		assertEquals("F", overlay(stores).getText().toString());
		assertEquals(0, list.getAdapter().getCount());
		loaded(stores, R.id.all_store_list, 5);
		assertEquals("Foxglove Market", row(list, 0));
	}

	/** Job 20: category (menu) and brand (advanced search) pickers list the facets and return id and name to Home. */
	@Test
	public void categoryAndBrandPickersReturnChoiceToHome() {
		AllCategoryActivity categories = open(AllCategoryActivity.class, R.id.all_category);
		ListView list = loaded(categories, R.id.all_category_list, 5);
		assertEquals("Electronics", row(list, 0));
		Intent result = pick(categories, list, 0);
		assertEquals("1", result.getStringExtra("type_id"));
		assertEquals("Electronics", result.getStringExtra("type_name"));
		waitFor(() -> "Electronics".equals(((TextView) mHome.findViewById(R.id.category_type)).getText().toString()));

		AllBrandActivity brands = open(AllBrandActivity.class, R.id.advanced_search, R.id.brand_more);
		list = loaded(brands, R.id.all_category_list, 6);
		// The picker asks the facets without filters: every brand, so the no-result panel stays hidden.
		assertEquals(View.GONE, brands.findViewById(R.id.no_result_layout).getVisibility());
		result = pick(brands, list, 0);
		assertEquals("1", result.getStringExtra("brand_id"));
		assertEquals("Norvane", result.getStringExtra("brand_name"));
		assertEquals("Norvane", ((TextView) mHome.findViewById(R.id.brand_name)).getText().toString());
	}

	/** Jobs 19, 20: a failed load shows the network prompt; a tap on it retries (store, category, brand), a store search shows its results. */
	@Test
	public void failedLoadShowsNetworkPrompt() throws Exception {
		AllStoreActivity stores;
		AllCategoryActivity categories;
		AllBrandActivity brands;
		AllStoreActivity searched;
		try {
			cutServer();
			stores = open(AllStoreActivity.class, R.id.all_store);
			searched = open(AllStoreActivity.class, R.id.all_store);
			categories = open(AllCategoryActivity.class, R.id.all_category);
			brands = open(AllBrandActivity.class, R.id.advanced_search, R.id.brand_more);
			for (Activity picker : new Activity[] { stores, categories, brands, searched }) {
				View prompt = picker.findViewById(R.id.network_prompt);
				waitFor(() -> prompt.getVisibility() == View.VISIBLE);
				assertEquals(View.GONE, picker.findViewById(R.id.content_body).getVisibility());
			}
		} finally {
			useServer(server);
		}
		stores.findViewById(R.id.network_prompt).performClick();
		loaded(stores, R.id.all_store_list, 36);
		categories.findViewById(R.id.network_prompt).performClick();
		loaded(categories, R.id.all_category_list, 5);
		assertEquals(View.GONE, categories.findViewById(R.id.network_prompt).getVisibility());
		brands.findViewById(R.id.network_prompt).performClick();
		loaded(brands, R.id.all_category_list, 6);
		((EditText) searched.findViewById(R.id.search_edittext)).setText("Cobalt Shop");
		searched.findViewById(R.id.search_icon).performClick();
		loaded(searched, R.id.all_store_list, 1);
		assertEquals(View.VISIBLE, searched.findViewById(R.id.content_body).getVisibility());
	}

	/** Sends a real touch to the laid-out letter strip over the given letter (0 = A). */
	private static void touch(Activity stores, int action, int letter) {
		MyLetterListView strip = (MyLetterListView) stores.findViewById(R.id.MyLetterListView);
		assertTrue(strip.getHeight() > 0);
		float y = strip.getHeight() * (letter + 0.5f) / 26;
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, strip.getWidth() / 2f, y, 0);
		strip.dispatchTouchEvent(event);
		event.recycle();
	}

	private static TextView overlay(Activity stores) {
		WindowManager windows = (WindowManager) stores.getSystemService(Activity.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) shadowOf(windows)).getViews()) {
			if (view instanceof TextView) {
				return (TextView) view;
			}
		}
		throw new AssertionError("no overlay");
	}
}

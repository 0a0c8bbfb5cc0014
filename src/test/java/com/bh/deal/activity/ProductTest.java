package com.bh.deal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.priletra.deal.R;
import com.bh.deal.util.StringConstants;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ProductTest extends AppTestCase {

	static final String API = "http://api.deals.example";

	/** The product page as Home's jumpToProductPage opens it for a feed row's api_url (Home not shown). */
	static ProductActivity openProduct(String spid) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).get();
		home.jumpToProductPage(API + "/api/sku?spid=" + spid);
		return Robolectric.buildActivity(ProductActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Job 10: the product, its three related sections (slots, "more" only when there are more), a
	 * slot reloads the page with that product, "more" opens the list, Go shopping the shop page.
	 */
	@Test
	public void productShowsRelatedSectionsAndReloadsFromASlot() {
		ProductActivity product = openProduct("5006");
		waitFor(() -> shown(product, R.id.type_related_layout) && shown(product, R.id.store_related_layout)
				&& shown(product, R.id.brand_related_layout));
		assertEquals("Norvane Lamp 6", text(product, R.id.product_name));
		assertEquals("$44.50", text(product, R.id.price));
		assertEquals("Home", text(product, R.id.type_name));
		assertEquals("Rokka Lamp 11", text(product, R.id.same_type_name2));
		assertTrue(shown(product, R.id.type_more) && shown(product, R.id.brand_more));
		assertTrue(text(product, R.id.store_item3_name).endsWith(" 20"));

		product.findViewById(R.id.same_type2_layout).performClick();
		waitFor(() -> text(product, R.id.brand_name).equals("Rokka")
				&& text(product, R.id.store_item2_name).endsWith(" 18")
				&& text(product, R.id.brand_item3_name).endsWith(" 23"));
		assertEquals("Rokka Lamp 11", text(product, R.id.product_name));
		assertEquals("Bayside Market", text(product, R.id.store_name));
		assertEquals(View.GONE, product.findViewById(R.id.store_item3_layout).getVisibility()); // 2 in store 6
		assertEquals(View.GONE, product.findViewById(R.id.brand_more).getVisibility()); // 3 of brand 6

		product.findViewById(R.id.type_more).performClick();
		Intent more = shadowOf(product).getNextStartedActivity();
		ProductMoreActivity list = Robolectric.buildActivity(ProductMoreActivity.class, more).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.flash_listview);
		waitFor(() -> rows.getAdapter() != null);
		assertEquals("Home", text(list, R.id.category_type));
		assertEquals("(4 deals)", text(list, R.id.deals_num));
		assertEquals(4, rows.getAdapter().getCount());

		product.findViewById(R.id.goshopping).performClick();
		Intent shop = shadowOf(product).getNextStartedActivity();
		assertEquals(ShopWebView.class.getName(), shop.getComponent().getClassName());
		assertEquals(API + "/url3?store_id=6&spid=5011", shop.getStringExtra("url"));
	}

	/**
	 * Job 10: a failed load and an unknown product leave an empty page with no related sections;
	 * Go shopping then passes no URL and the shop page closes.
	 */
	@Test
	public void productFailuresLeaveAnEmptyPage() throws Exception {
		try {
			cutServer();
			ProductActivity failed = openProduct("5001");
			waitFor(() -> shown(failed, R.id.content_body));
			assertEquals("", text(failed, R.id.product_name));
		} finally {
			useServer(server);
		}
		ProductActivity unknown = openProduct("5999");
		waitFor(() -> shown(unknown, R.id.content_body));
		assertEquals("", text(unknown, R.id.product_name));
		assertTrue(!shown(unknown, R.id.type_related_layout) && !shown(unknown, R.id.store_related_layout));
		unknown.findViewById(R.id.goshopping).performClick();
		Intent shop = shadowOf(unknown).getNextStartedActivity();
		assertTrue(Robolectric.buildActivity(ShopWebView.class, shop).setup().get().isFinishing());
	}

	/**
	 * Job 11: the more list pages by 10 as it is scrolled to its end, a tap opens that deal's shop
	 * page; a failed next page is asked again on the next scroll; a failed load shows the network
	 * prompt. No related list of the stand-in passes 10, so the list is opened on the unfiltered
	 * search, in the form ProductActivity's "more" builds.
	 */
	@Test
	public void moreListPagesOnScrollAndOpensTheShop() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductMoreActivity.class)
				.putExtra("api_url", API + "/api/fsearch?query=").putExtra("type_name", "All");
		ProductMoreActivity list = Robolectric.buildActivity(ProductMoreActivity.class, intent).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.flash_listview);
		waitFor(() -> rows.getAdapter() != null);
		assertEquals("All", text(list, R.id.category_type));
		assertEquals("(24 deals)", text(list, R.id.deals_num));
		assertEquals(11, rows.getCount()); // 10 rows and the footer
		HomeTest.tapFooter(rows); // the footer opens nothing
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		try {
			cutServer();
			HomeTest.scrollToEnd(rows);
			waitFor(() -> StringConstants.NETWORK_CONNECTION_PROMPT.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			useServer(server);
		}
		for (int count : new int[] {21, 25}) { // the failed page is asked again
			HomeTest.scrollToEnd(rows);
			waitFor(() -> rows.getCount() == count);
		}

		rows.performItemClick(null, 12, 12);
		Intent shop = shadowOf(list).getNextStartedActivity();
		assertEquals(API + "/url3?store_id=8&spid=5013", shop.getStringExtra("url"));

		try {
			cutServer();
			ProductMoreActivity failed = Robolectric.buildActivity(ProductMoreActivity.class, intent).setup().get();
			waitFor(() -> shown(failed, R.id.network_prompt));
			assertEquals(View.GONE, failed.findViewById(R.id.content_body).getVisibility());
		} finally {
			useServer(server);
		}
	}
}

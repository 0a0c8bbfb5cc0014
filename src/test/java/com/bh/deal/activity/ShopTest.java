/*
 * Tests the in-app shop browser and the plain web page screen by opening them the way other
 * screens do and driving their WebView through Robolectric's ShadowWebView. Robolectric loads no
 * pages, so finish feeds the chrome and view clients a title and a finished URL by hand, and
 * history entries are pushed manually. Icons are compared by the drawable resource they were made
 * from. The favourite tests use the server's saved-item calls, logged in as user 1 or logged out
 * as user 0.
 */
package com.bh.deal.activity;

import static com.bh.deal.activity.ProductTest.API;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bh.deal.util.Utils;
import com.priletra.deal.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class ShopTest extends AppTestCase {

	/** The shop page as Home's jumpToShoppingWeb opens it (Home not shown). */
	static ShopWebView openShop(String url) {
		// Home is only created, not set up, since it serves just to build the intent its
		// jumpToShoppingWeb starts.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).get();
		home.jumpToShoppingWeb(url);
		return Robolectric.buildActivity(ShopWebView.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	static int icon(ShopWebView shop, int id) {
		// getCreatedFromResId gives the drawable's resource id, which is compared with R.drawable
		// values to tell which icon state is shown.
		return shadowOf(((ImageView) shop.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static ShadowWebView web(ShopWebView shop) {
		return shadowOf((WebView) shop.findViewById(R.id.browser_webview));
	}

	/** The page finishes loading with this title. */
	static void finish(ShopWebView shop, String url, String title) {
		WebView view = (WebView) shop.findViewById(R.id.browser_webview);
		// The title is delivered before onPageFinished, so the page's title is already known when
		// the finished page is handled, which the share assertions rely on.
		web(shop).getWebChromeClient().onReceivedTitle(view, title);
		web(shop).getWebViewClient().onPageFinished(view, url);
	}

	/**
	 * Job 12: logged in, favourite saves the page (POST add_list_item); another visit's finished
	 * page runs the signed check and shows it saved; favourite then deletes it; share sends the
	 * page's title and URL through a chooser.
	 */
	@Test
	public void shopPageSavesChecksDeletesAndShares() {
		logIn("1", "Demo User", "demo@deals.example", "7");
		// The expected URL below is built from addLogInfo, so the wait makes sure the log info
		// holds a fetched session before the comparison.
		waitFor(() -> !Utils.getSessionId().equals("0")); // the log info BaseApplication fetches
		String url = API + "/url3?store_id=6&spid=5023";
		ShopWebView first = openShop(url);
		// The shop page loads the given URL with the log info appended.
		assertEquals(url + Utils.addLogInfo(), web(first).getLastLoadedUrl());
		first.findViewById(R.id.web_collection_layout).performClick();
		// The collected icon appears only once the save call has answered.
		waitFor(() -> icon(first, R.id.web_collection_icon) == R.drawable.web_collected_icon);

		ShopWebView again = openShop(url);
		String loaded = web(again).getLastLoadedUrl();
		// A second visit starts with the plain icon; it turns collected only after the finished
		// page's check reports the item saved.
		assertEquals(R.drawable.web_collection_icon, icon(again, R.id.web_collection_icon));
		// Passes the URL actually loaded, log info included, so the check asks about the same page
		// that was saved.
		finish(again, loaded, "Rokka Robot 23 - Bayside Market");
		waitFor(() -> icon(again, R.id.web_collection_icon) == R.drawable.web_collected_icon);
		again.findViewById(R.id.web_collection_layout).performClick();
		// Favourite on a saved page deletes it and restores the plain icon.
		waitFor(() -> icon(again, R.id.web_collection_icon) == R.drawable.web_collection_icon);

		again.findViewById(R.id.web_share_layout).performClick();
		Intent chooser = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Rokka Robot 23 - Bayside Market", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the title, a space and the loaded URL, which carries the log info.
		assertEquals("Rokka Robot 23 - Bayside Market " + loaded, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Job 12: back, forward and refresh follow the page's history; logged out, a finished page
	 * asks nothing and favourite opens Login.
	 */
	@Test
	public void shopPageNavigatesAndSendsLoggedOutUsersToLogin() {
		// User id "0" is the logged-out case in this test.
		logIn("0", "Demo User", "demo@deals.example", "7");
		ShopWebView shop = openShop(API + "/url3?store_id=1&spid=5001");
		WebView view = (WebView) shop.findViewById(R.id.browser_webview);
		String next = API + "/url3?store_id=1&spid=5002";
		// ShadowWebView keeps no history of its own, so the loaded page and the next one are
		// pushed by hand to give one entry to go back to.
		web(shop).pushEntryToHistory(web(shop).getLastLoadedUrl());
		// The client loads the link itself in the same view, which getLastLoadedUrl then shows.
		web(shop).getWebViewClient().shouldOverrideUrlLoading(view, next);
		assertEquals(next, web(shop).getLastLoadedUrl());
		web(shop).pushEntryToHistory(next);
		finish(shop, next, "Norvane Headphones 2 - Acorn Market");
		// With two entries back is enabled and forward is not; logged out, the finished page made
		// no check, so the favourite icon stays plain.
		assertEquals(R.drawable.web_can_back, icon(shop, R.id.web_back_icon));
		assertEquals(R.drawable.web_forward_icon, icon(shop, R.id.web_forward_icon));
		assertEquals(R.drawable.web_collection_icon, icon(shop, R.id.web_collection_icon));

		shop.findViewById(R.id.web_back_layout).performClick();
		shop.findViewById(R.id.web_forward_layout).performClick();
		// The shadow only counts these calls; it does not move through the pushed history.
		assertEquals(1, web(shop).getGoBackInvocations());
		assertEquals(1, web(shop).getGoForwardInvocations());
		shop.findViewById(R.id.web_refresh_layout).performClick();
		// Refresh loads the current page again, which is still next.
		assertEquals(next, web(shop).getLastLoadedUrl());

		shop.findViewById(R.id.web_collection_layout).performClick();
		Intent login = shadowOf(shop).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// CLEAR_TOP makes Login close the activities above an existing Login instead of stacking a
		// new one.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/**
	 * Job 18: Login's forgot password opens the page with its title, refresh reloads, the bar shows
	 * the progress, back closes; with no URL the screen closes.
	 */
	@Test
	public void webPageLoadsWithTitleShowsProgressAndCloses() {
		LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		loginScreen.findViewById(R.id.reset_password).performClick();
		Intent intent = shadowOf(loginScreen).getNextStartedActivity();
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals("Forgot password", text(page, R.id.web_title_name));
		WebView view = (WebView) page.findViewById(R.id.browser_webview);
		// The title and URL both come from the intent Login built for forgot password.
		assertEquals(API + "/forgot?v=t", shadowOf(view).getLastLoadedUrl());

		page.findViewById(R.id.browser_refresh).performClick();
		// Refresh must reload the view, so the reload counter is checked rather than the loaded
		// URL.
		assertEquals(1, shadowOf(view).getReloadInvocations());
		// The progress bar is the web view's first child.
		ProgressBar bar = (ProgressBar) view.getChildAt(0);
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
		// Below 100 the bar is visible and shows the value; at 100 it is hidden.
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(40, bar.getProgress());
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		assertEquals(View.GONE, bar.getVisibility());

		page.findViewById(R.id.back).performClick();
		assertTrue(page.isFinishing());
		intent.removeExtra("url");
		// Without the url extra the screen finishes itself during setup.
		assertTrue(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().isFinishing());
	}
}

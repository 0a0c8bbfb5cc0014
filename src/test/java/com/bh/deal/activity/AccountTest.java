/*
 * Robolectric tests that drive the login, registration, my-account and favourites screens through
 * their real buttons against the test server's API, checking toasts, started activities and the
 * user values stored by Utils. The helpers open a screen by clicking a view and building the
 * activity from the intent that click started, type into fields, and tap a button and then read
 * the toast it raised. Some tests change shared state (the active network, the http.proxyPort
 * property, the server in use) and put it back afterwards.
 */
package com.bh.deal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bh.deal.util.BaseApplication;
import com.bh.deal.util.NetWorkUtil;
import com.bh.deal.util.StringConstants;
import com.bh.deal.util.Utils;
import com.priletra.deal.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AccountTest extends AppTestCase {

	/** Opens the screen that a tap on the view with this id (in Home's menu) starts. */
	static <T extends Activity> T open(Activity from, int id, Class<T> type) {
		from.findViewById(id).performClick();
		// The click must have queued exactly this activity; building it from the same intent keeps
		// extras such as a url, and setup() takes it through create, start and resume.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	static HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the button and returns the toast it brings once the app is done. */
	static String tap(Activity activity, int id) {
		// Clears the last toast so that one left by an earlier tap cannot end the wait below and
		// be read as this tap's answer.
		ShadowToast.reset();
		activity.findViewById(id).performClick();
		// Some of the click's work may run off the main thread, so the text is read only once a
		// toast exists.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Job 13: login from Home's menu header: the form's toasts in order, a wrong password, then the demo user. */
	@Test
	public void logsInFromHomeMenu() {
		LoginActivity login = open(home(), R.id.personal_info_without_login, LoginActivity.class);
		// An empty form is refused for the e-mail first, so the checks run: e-mail present, e-mail
		// shape, password present, then the server.
		assertEquals(StringConstants.NO_EMAIL, tap(login, R.id.btlogin));
		// This address has no dotted domain ending, so it passes the presence check but fails the
		// shape check.
		type(login, R.id.email, "demo@deals");
		assertEquals(StringConstants.EMAIL_FORMAT_ERROR, tap(login, R.id.btlogin));
		type(login, R.id.email, "demo@deals.example");
		assertEquals(StringConstants.NO_PASSWORD, tap(login, R.id.btlogin));
		// This form passes every local check, so the refusal comes from the server's reply and
		// nothing is stored.
		type(login, R.id.password, "wrong1");
		assertEquals("Login failed: wrong email or password", tap(login, R.id.btlogin));
		assertFalse(Utils.isLogin());
		ConnectivityManager cm = (ConnectivityManager) BaseApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, NetWorkUtil.isNetworkAvailable() is false, so the tap stops at
		// the connection prompt without a request; the saved info is put back right after.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(StringConstants.NETWORK_CONNECTION_PROMPT, tap(login, R.id.btlogin));
		shadowOf(cm).setActiveNetworkInfo(online);
		login.findViewById(R.id.reset_password).performClick();
		Intent forgot = shadowOf(login).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), forgot.getComponent().getClassName());
		assertEquals(StringConstants.API_HEAD + "/forgot?v=t", forgot.getStringExtra("url"));
		type(login, R.id.password, "secret1");
		// On success the toast is the user name followed by LOGIN_SUCCESS, the screen closes, and
		// the user id and name are stored.
		assertEquals("Demo User" + StringConstants.LOGIN_SUCCESS, tap(login, R.id.btlogin));
		assertTrue(login.isFinishing());
		assertEquals("1", Utils.getUserId());
		assertEquals("Demo User", Utils.getUserName());
	}

	/** Job 14: registration from Login: the form's own checks, a taken e-mail, then a new account that logs in; back opens Login. */
	@Test
	public void registersFromLogin() {
		LoginActivity login = open(home(), R.id.personal_info_without_login, LoginActivity.class);
		RegistrationActivity reg = open(login, R.id.register, RegistrationActivity.class);
		// nanoTime makes the address new on each run, so the server has not registered it before.
		String email = "reg" + System.nanoTime() + "@deals.example";
		type(reg, R.id.register_account, email);
		// With the second password field still empty the form answers NO_PASSWORD; then it checks
		// length (6 or more), then that both match, then the server.
		type(reg, R.id.register_password, "abc");
		assertEquals(StringConstants.NO_PASSWORD, tap(reg, R.id.btreg));
		type(reg, R.id.register_password_again, "abc");
		assertEquals("The password needs at least 6 characters", tap(reg, R.id.btreg));
		type(reg, R.id.register_password, "secret9");
		assertEquals("The two passwords differ", tap(reg, R.id.btreg));
		type(reg, R.id.register_password_again, "secret9");
		// The demo account already exists, so the server refuses it and the screen stays open for
		// another try.
		type(reg, R.id.register_account, "demo@deals.example");
		assertEquals("Registration failed，account demo@deals.example is already registered", tap(reg, R.id.btreg));
		assertFalse(reg.isFinishing());
		type(reg, R.id.register_account, email);
		assertEquals(email + " registered", tap(reg, R.id.btreg));
		assertTrue(reg.isFinishing());
		assertTrue(Utils.isLogin());
		assertEquals(email, Utils.getEmail());
		// The create-account link also opens registration, and its back button opens Login.
		open(open(login, R.id.create_account, RegistrationActivity.class), R.id.back, LoginActivity.class);
	}

	/** Jobs 13, 14: login and registration send the password in the request body, not in the logged request line. */
	@Test
	public void passwordStaysOutOfRequestLine() throws Exception {
		List<String> lines = new ArrayList<String>();
		// Port 0 takes a free port; the spy records each request line and then passes the exchange
		// on to the test server for the real reply.
		HttpServer spy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		spy.createContext("/", exchange -> {
			lines.add(exchange.getRequestURI().toString());
			server.handle(exchange);
		});
		spy.start();
		// The spy's port becomes http.proxyPort, so requests that go through the proxy settings
		// are recorded before they reach the server.
		System.setProperty("http.proxyPort", String.valueOf(spy.getAddress().getPort()));
		try {
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			type(login, R.id.email, "demo@deals.example");
			type(login, R.id.password, "secret1");
			assertEquals("Demo User" + StringConstants.LOGIN_SUCCESS, tap(login, R.id.btlogin));
			RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
			String email = "pw" + System.nanoTime() + "@deals.example";
			type(reg, R.id.register_account, email);
			type(reg, R.id.register_password, "secret9");
			type(reg, R.id.register_password_again, "secret9");
			assertEquals(email + " registered", tap(reg, R.id.btreg));
		} finally {
			// Runs even when an assertion above fails, so later tests see the usual server and no
			// spy.
			useServer(server);
			spy.stop(0);
		}
		// Seeing the signup path proves the traffic went through the spy; "secret" would match
		// both passwords used, so neither may appear in any request line.
		assertTrue(lines.toString(), lines.toString().contains("/api/signup"));
		assertFalse(lines.toString(), lines.toString().contains("secret"));
	}

	/** Job 15: my account from Home's header: picture, name, e-mail; favourites and settings; logout asks, Cancel keeps the user, OK logs out. */
	@Test
	public void myAccountShowsUserAndLogsOut() {
		// The user is stored directly, so Home opens already logged in and shows the name in its
		// header.
		logIn("1", "Demo User", "demo@deals.example", "7");
		HomeActivity home = home();
		assertEquals("Demo User", ((TextView) home.findViewById(R.id.personal_name_text)).getText().toString());
		MyAccountActivity account = open(home, R.id.personnal_basic_info, MyAccountActivity.class);
		assertEquals("Demo User", ((TextView) account.findViewById(R.id.user_name)).getText().toString());
		assertEquals("demo@deals.example", ((TextView) account.findViewById(R.id.user_email)).getText().toString());
		ImageView picture = (ImageView) account.findViewById(R.id.personal_picture);
		// Passes once a bitmap drawable is set, that is, once the picture has been loaded.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		open(account, R.id.my_favorites, CollectionResultActivity.class);
		open(account, R.id.my_settings, SettingsActivity.class);

		account.findViewById(R.id.logout_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to log out?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Cancel (SDK above 14)
		// Runs the work posted to the main looper so the button's effect has happened before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Utils.isLogin());
		assertFalse(account.isFinishing());
		account.findViewById(R.id.logout_button).performClick();
		// The other button confirms: a toast, user id back to "0", and the screen closes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("You have logged out", ShadowToast.getTextOfLatestToast());
		assertEquals("0", Utils.getUserId());
		assertFalse(Utils.isLogin());
		assertTrue(account.isFinishing());
	}

	/** Job 16: favourites from Home's menu: none -> no-result panel; failure -> prompt, a tap retries; 12 a page, more on scroll; a tap opens the product. */
	@Test
	public void favouritesPageAndOpenProduct() throws Exception {
		String email = "fav" + System.nanoTime() + "@deals.example";
		// A fresh user made straight through signed signup, with its new address, has an empty
		// favourites list, so the first open shows the no-result panel.
		JSONObject user = NetWorkUtil.doGet(Utils.createSignature(StringConstants.API_HEAD + "/api/signup?email="
				+ email + "&password=secret1" + Utils.addLogInfo())).getJSONObject("user");
		logIn(user.getString("user_id"), user.getString("user_name"), email, "");
		HomeActivity home = home();
		CollectionResultActivity favourites = open(home, R.id.my_favority, CollectionResultActivity.class);
		waitFor(() -> favourites.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);

		// Thirteen items, one more than a page of 12, so the second page holds exactly one.
		for (int spid = 5001; spid <= 5013; spid++) {
			NetWorkUtil.doGet(Utils.createSignature(StringConstants.API_HEAD + "/api/user/add_list_item?url="
					+ Uri.encode(StringConstants.API_HEAD + "/api/sku?spid=" + spid) + Utils.addLogInfo()));
		}
		// With the server cut the list cannot load and the prompt shows; the finally block puts
		// the server back before the retry tap.
		cutServer();
		CollectionResultActivity again;
		try {
			again = open(home, R.id.my_favority, CollectionResultActivity.class);
			waitFor(() -> again.findViewById(R.id.network_prompt).getVisibility() == View.VISIBLE);
		} finally {
			useServer(server);
		}
		again.findViewById(R.id.network_prompt).performClick();
		GridView grid = (GridView) again.findViewById(R.id.collection_gridview);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 12);
		// Robolectric does not scroll, so the last item is selected and the grid's own scroll
		// listener, read from its private field, is told the scroll went idle.
		grid.setSelection(11);
		shadowOf(Looper.getMainLooper()).idle();
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(grid, "mOnScrollListener");
		scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The one item of the second page is appended after the first 12.
		waitFor(() -> grid.getAdapter().getCount() == 13);
		View last = grid.getAdapter().getView(12, null, grid);
		assertEquals("Norvane Headphones 1", ((TextView) last.findViewById(R.id.item_name)).getText().toString());
		grid.performItemClick(last, 0, 0);
		Intent product = shadowOf(again).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
		// The opened product screen gets an api_url that names the item by "sku=".
		assertTrue(product.getStringExtra("api_url"), product.getStringExtra("api_url").contains("sku="));
	}
}

/*
 * Stand-in for the deals API server, for runs and tests. It serves the calls the app makes, worked out
 * from its own small made-up data: stores, categories, brands, products, users and each user's saved
 * items. It listens on a free loopback port; the app's host reaches it through the JVM's
 * http.proxyHost/http.proxyPort settings, so API requests arrive in absolute form
 * ("GET http://api.deals.example/api/fsearch?..."), while the update download names the port directly.
 */
package com.bh.deal.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsServer implements HttpHandler {

	/** The host the app's api_head names. */
	public static final String API_HOST = "http://api.deals.example";
	/** Where app_update's update_url points, on this server's own address. */
	public static final String UPDATE_PATH = "/files/deal.apk";

	private static final int STORE_PAGE = 36;
	private static final String[] STORE_WORDS = {"Acorn", "Bayside", "Cobalt", "Driftwood", "Ember", "Foxglove", "Granite", "Harbor"};
	private static final String[] STORE_KINDS = {"Market", "Outlet", "Shop", "Store", "Traders"};
	private static final String[] CATEGORIES = {"Electronics", "Home", "Fashion", "Toys", "Sports"};
	private static final String[] CATEGORY_ITEMS = {"Headphones", "Lamp", "Jacket", "Robot", "Ball"};
	private static final String[] BRANDS = {"Norvane", "Zeltra", "Orvik", "Pellow", "Quintor", "Rokka"};
	private static final int PRODUCTS = 24;
	/** Calls that carry Utils.createSignature's "&sign=". */
	private static final List<String> SIGNED = Arrays.asList("/api/app_update", "/api/login", "/api/signup",
			"/api/user/get_list_item", "/api/user/add_list_item", "/api/user/delete_list_item", "/api/user/check_list_item");
	private static final String[] FEED_KEYS = {"api_url", "image_url", "name", "list_price", "price",
			"discount_percent", "quantity_sold", "store_id", "spid"};
	private static final String[] SKU_KEYS = {"image_url", "price", "name", "spid", "store_id", "browse_id",
			"brand_id", "store_name", "browse_name", "brand_name"};
	private static final String[] ITEM_KEYS = {"result_type", "store_id", "sku", "spid", "image_url", "name",
			"price", "save_time", "value", "url"};
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final Pattern SPID = Pattern.compile("[?&]spid=([^&]+)");
	private static final Pattern PICTURE = Pattern.compile("/img/(\\w+)\\.(png|jpg)");

	private final int mLatestVersionCode;
	private final boolean mMandatory;
	private HttpServer mServer;
	private final List<JSONObject> mStores = new ArrayList<JSONObject>();
	private final List<JSONObject> mCategories = new ArrayList<JSONObject>();
	private final List<JSONObject> mBrands = new ArrayList<JSONObject>();
	private final List<JSONObject> mProducts = new ArrayList<JSONObject>();
	private final List<JSONObject> mUsers = new ArrayList<JSONObject>();
	/** Saved items by user_id, newest first. */
	private final Map<String, List<JSONObject>> mSaved = new HashMap<String, List<JSONObject>>();
	/** Source of fresh visitor, session and saved-item ids. */
	private int mSerial = 100;

	/**
	 * Starts on a free port of 127.0.0.1. app_update offers an update (not mandatory) to any vc below
	 * latestVersionCode; pass the app's own versionCode for a plain start that goes on to Home.
	 */
	public static DealsServer start(int latestVersionCode) throws IOException {
		return start(latestVersionCode, false);
	}

	/** As start(int), with the update's is_mandatory "y" when mandatory is true. */
	public static DealsServer start(int latestVersionCode, boolean mandatory) throws IOException {
		DealsServer deals = new DealsServer(latestVersionCode, mandatory);
		deals.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		deals.mServer.createContext("/", deals);
		deals.mServer.start();
		return deals;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private DealsServer(int latestVersionCode, boolean mandatory) {
		mLatestVersionCode = latestVersionCode;
		mMandatory = mandatory;
		try {
			for (int i = 0; i < STORE_WORDS.length * STORE_KINDS.length; i++) {
				mStores.add(new JSONObject().put("store_id", String.valueOf(i + 1)).put("rate_max", (i % 9 + 1) + ".0%")
						.put("store_name", STORE_WORDS[i / STORE_KINDS.length] + " " + STORE_KINDS[i % STORE_KINDS.length]));
			}
			for (int i = 0; i < CATEGORIES.length; i++) {
				mCategories.add(new JSONObject().put("name", String.valueOf(i + 1)).put("display_name", CATEGORIES[i]));
			}
			for (int i = 0; i < BRANDS.length; i++) {
				mBrands.add(new JSONObject().put("brand_id", String.valueOf(i + 1)).put("display_name", BRANDS[i]));
			}
			// Products 1-5 share store 1, category 1 and brand 1; every third product is new today.
			for (int i = 1; i <= PRODUCTS; i++) {
				int store = i <= 5 ? 0 : 1 + i % 7;
				int category = i <= 5 ? 0 : i % 5;
				int brand = i <= 5 ? 0 : i % 6;
				int listPrice = 20 + 5 * i;
				int discount = 10 + i * 7 % 41;
				String spid = String.valueOf(5000 + i);
				mProducts.add(new JSONObject().put("spid", spid).put("sku", "SKU" + (100 + i))
						.put("name", BRANDS[brand] + " " + CATEGORY_ITEMS[category] + " " + i)
						.put("store_id", String.valueOf(store + 1)).put("store_name", mStores.get(store).getString("store_name"))
						.put("browse_id", String.valueOf(category + 1)).put("browse_name", CATEGORIES[category])
						.put("brand_id", String.valueOf(brand + 1)).put("brand_name", BRANDS[brand])
						.put("list_price", String.format(Locale.US, "%.2f", (double) listPrice))
						.put("price", String.format(Locale.US, "%.2f", listPrice * (100 - discount) / 100.0))
						.put("discount_percent", String.valueOf(discount)).put("quantity_sold", String.valueOf(i * 37 % 300))
						.put("is_new", i % 3 == 0 ? "1" : "0").put("image_url", API_HOST + "/img/" + spid + ".png")
						.put("api_url", API_HOST + "/api/sku?spid=" + spid));
			}
			mUsers.add(new JSONObject().put("user_id", "1").put("display_name", "Demo User").put("email", "demo@deals.example")
					.put("mobile_phone", "").put("profile_image", "7").put("active", "y").put("password", "secret1"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			String raw = exchange.getRequestURI().getRawQuery();
			if ("POST".equals(exchange.getRequestMethod())) {
				raw = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			}
			raw = raw == null ? "" : raw;
			if (SIGNED.contains(path) && !signed(raw)) {
				json(exchange, new JSONObject().put("error", "bad signature"));
				return;
			}
			Map<String, String> p = params(raw);
			Matcher picture = PICTURE.matcher(path);
			if (path.equals("/api/visitor")) {
				json(exchange, new JSONObject().put("visitor_id", String.valueOf(mSerial++)));
			} else if (path.equals("/api/session")) {
				json(exchange, new JSONObject().put("session_id", String.valueOf(mSerial++))
						.put("session_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
			} else if (path.equals("/api/app_update")) {
				appUpdate(exchange, p);
			} else if (path.equals(UPDATE_PATH)) {
				send(exchange, 200, "application/vnd.android.package-archive",
						("update package, version " + mLatestVersionCode + "\n").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/api/fsearch")) {
				List<JSONObject> found = matches(p);
				JSONArray results = new JSONArray();
				for (JSONObject product : page(found, number(p, "start", 0), number(p, "limit", 10))) {
					results.put(pick(product, FEED_KEYS));
				}
				json(exchange, new JSONObject().put("result_count", String.valueOf(found.size())).put("results", results));
			} else if (path.equals("/api/fsearch_facet")) {
				List<JSONObject> found = matches(p);
				json(exchange, new JSONObject().put("facet", new JSONObject()
						.put("browse_id", facet(found, "browse_id", mCategories, "name", "display_name"))
						.put("brand_id", facet(found, "brand_id", mBrands, "brand_id", "display_name"))
						.put("store_id", facet(found, "store_id", mStores, "store_id", "store_name"))));
			} else if (path.equals("/api/index_store")) {
				indexStore(exchange, p);
			} else if (path.equals("/api/sku")) {
				JSONObject product = p.containsKey("spid") ? find(mProducts, "spid", p.get("spid")) : null;
				for (JSONObject each : mProducts) {
					if (product == null && each.getString("store_id").equals(p.get("store_id")) && each.getString("sku").equals(p.get("sku"))) {
						product = each;
					}
				}
				json(exchange, product == null ? new JSONObject().put("error", "no such product")
						: new JSONObject().put("info", pick(product, SKU_KEYS)));
			} else if (path.equals("/url3")) {
				JSONObject product = find(mProducts, "spid", p.get("spid"));
				if (product == null || !product.getString("store_id").equals(p.get("store_id"))) {
					html(exchange, 404, "Offer not found", "<p>This offer is no longer available.</p>");
				} else {
					html(exchange, 200, product.getString("name") + " - " + product.getString("store_name"),
							"<img src=\"" + API_HOST + "/img/" + product.getString("spid") + ".jpg\" width=\"200\" height=\"200\"><p>Price " + product.getString("price")
							+ " (was " + product.getString("list_price") + ")</p><p>Sold by " + product.getString("store_name") + "</p>");
				}
			} else if (path.equals("/forgot")) {
				html(exchange, 200, "Forgot password", p.containsKey("email")
						? "<p>If that address has an account, a link to set a new password is on its way.</p>"
						: "<form action=\"/forgot\"><input name=\"email\" type=\"email\"><input type=\"submit\" value=\"Send reset link\"></form>");
			} else if (path.equals("/api/login")) {
				JSONObject user = find(mUsers, "email", p.containsKey("user_login") ? p.get("user_login").trim().toLowerCase(Locale.US) : null);
				json(exchange, user == null || !user.getString("password").equals(p.get("password"))
						? new JSONObject().put("error", "wrong e-mail or password")
						: new JSONObject().put("user", pick(user, "user_id", "display_name", "email", "mobile_phone", "profile_image", "active")));
			} else if (path.equals("/api/signup")) {
				signup(exchange, p);
			} else if (path.startsWith("/api/user/")) {
				savedItems(exchange, path.substring("/api/user/".length()), p);
			} else if (path.equals("/i") && !"".equals(p.get("image_id")) && find(mUsers, "profile_image", p.get("image_id")) != null) {
				send(exchange, 200, "image/png", image(p.get("image_id"), "png"));
			} else if (picture.matches() && find(mProducts, "spid", picture.group(1)) != null) {
				send(exchange, 200, picture.group(2).equals("jpg") ? "image/jpeg" : "image/png", image(picture.group(1), picture.group(2)));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void appUpdate(HttpExchange exchange, Map<String, String> p) throws Exception {
		JSONObject reply = new JSONObject();
		if ("deal".equals(p.get("app_name")) && number(p, "vc", 0) < mLatestVersionCode) {
			reply.put("result_code", "1").put("update_url", "http://127.0.0.1:" + port() + UPDATE_PATH)
					.put("update_content", "Version " + mLatestVersionCode + " is out: quicker deal lists and fixes.")
					.put("is_mandatory", mMandatory ? "y" : "n");
		} else {
			reply.put("result_code", "0");
		}
		json(exchange, reply);
	}

	/** Stores A-Z by first letter, 36 a page; or every store whose name holds cashback_store. */
	private void indexStore(HttpExchange exchange, Map<String, String> p) throws Exception {
		String search = p.get("cashback_store");
		String letter = p.containsKey("letter") ? p.get("letter").toLowerCase(Locale.US) : "";
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject store : mStores) {
			String name = store.getString("store_name").toLowerCase(Locale.US);
			if (search != null ? name.contains(search.toLowerCase(Locale.US)) : name.startsWith(letter)) {
				found.add(store);
			}
		}
		JSONArray stores = new JSONArray();
		for (JSONObject store : search != null ? found : page(found, number(p, "start", 0), STORE_PAGE)) {
			stores.put(pick(store, "store_id", "rate_max", "store_name"));
		}
		json(exchange, new JSONObject().put("stores", stores));
	}

	private void signup(HttpExchange exchange, Map<String, String> p) throws Exception {
		String email = p.containsKey("email") ? p.get("email").trim().toLowerCase(Locale.US) : "";
		String problem = !EMAIL.matcher(email).matches() ? "EMAIL_INVALID" : find(mUsers, "email", email) != null ? "EMAIL_EXISTS" : null;
		if (problem != null) {
			json(exchange, new JSONObject().put("status", new JSONObject().put("code", "0"))
					.put("info", new JSONObject().put("return_status", new JSONArray().put(problem).toString())));
			return;
		}
		JSONObject user = new JSONObject().put("user_id", String.valueOf(mUsers.size() + 1))
				.put("display_name", email.substring(0, email.indexOf('@'))).put("email", email).put("mobile_phone", "")
				.put("profile_image", "").put("active", "y").put("password", p.containsKey("password") ? p.get("password") : "");
		mUsers.add(user);
		json(exchange, new JSONObject().put("status", new JSONObject().put("code", "1")).put("user", new JSONObject()
				.put("user_id", user.getString("user_id")).put("user_name", user.getString("display_name")).put("email", email)));
	}

	/** The user/* calls, on the saved items of the user that user_id names. */
	private void savedItems(HttpExchange exchange, String call, Map<String, String> p) throws Exception {
		JSONObject user = find(mUsers, "user_id", p.get("user_id"));
		if (user == null) {
			json(exchange, new JSONObject().put("error", "not logged in"));
			return;
		}
		if (!mSaved.containsKey(p.get("user_id"))) {
			mSaved.put(p.get("user_id"), new ArrayList<JSONObject>());
		}
		List<JSONObject> items = mSaved.get(p.get("user_id"));
		String url = p.containsKey("url") ? p.get("url") : "";
		JSONObject item = url.equals("") ? null : find(items, "key", itemKey(url));
		JSONObject info = new JSONObject();
		if (call.equals("get_list_item")) {
			JSONArray results = new JSONArray();
			for (JSONObject each : page(items, number(p, "start", 0), number(p, "limit", 12))) {
				int saves = 0;
				for (List<JSONObject> list : mSaved.values()) {
					saves += find(list, "key", each.getString("key")) != null ? 1 : 0;
				}
				results.put(pick(each, ITEM_KEYS).put("save_count", String.valueOf(saves)));
			}
			json(exchange, new JSONObject().put("total_row", String.valueOf(items.size())).put("results", results));
			return;
		} else if (call.equals("add_list_item") && !url.equals("")) {
			info.put("status", item == null ? "ok" : "exist");
			if (item == null) {
				item = newItem(url, p);
				items.add(0, item);
			}
		} else if (call.equals("check_list_item") && !url.equals("")) {
			info.put("status", item == null ? "none" : "exist");
		} else if (call.equals("delete_list_item")) {
			item = find(items, "value", p.get("value"));
			boolean removed = item != null && item.getString("result_type").equals(p.get("result_type")) && items.remove(item);
			info.put("status", removed ? "deleted" : "not_found");
			item = null;
		} else {
			json(exchange, new JSONObject().put("error", "unknown call or no url"));
			return;
		}
		if (item != null) {
			info.put("value", item.getString("value")).put("result_type", item.getString("result_type"));
		}
		json(exchange, new JSONObject().put("info", info));
	}

	/** A product when the url names a known spid (a sku URL or a /url3 page), else the page itself. */
	private JSONObject newItem(String url, Map<String, String> p) throws JSONException {
		String key = itemKey(url);
		JSONObject product = key.startsWith("sku:") ? find(mProducts, "spid", key.substring(4)) : null;
		JSONObject item = product != null ? pick(product, "store_id", "sku", "spid", "image_url", "name", "price")
				.put("result_type", "sku") : new JSONObject().put("result_type", "url").put("price", "")
				.put("name", p.containsKey("user_url_title") ? p.get("user_url_title") : p.containsKey("url_title") ? p.get("url_title") : url)
				.put("image_url", p.containsKey("url_image_url") ? p.get("url_image_url") : "");
		return item.put("value", String.valueOf(mSerial++)).put("key", key).put("url", url)
				.put("save_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
	}

	/** Items are the same when they name the same spid, or the same page apart from the log info. */
	private static String itemKey(String url) {
		Matcher spid = SPID.matcher(url);
		return spid.find() ? "sku:" + spid.group(1) : url.replaceAll("[?&](user_id|visitor_id|session_id|sign)=[^&]*", "");
	}

	/** Products whose name holds query and whose browse_id, store_id, brand_id and is_new fit; empty = any. */
	private List<JSONObject> matches(Map<String, String> p) throws JSONException {
		String query = p.containsKey("query") ? p.get("query").trim().toLowerCase(Locale.US) : "";
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject product : mProducts) {
			if (product.getString("name").toLowerCase(Locale.US).contains(query) && fits(p, product, "browse_id")
					&& fits(p, product, "store_id") && fits(p, product, "brand_id")
					&& (!"1".equals(p.get("is_new")) || product.getString("is_new").equals("1"))) {
				found.add(product);
			}
		}
		return found;
	}

	private static boolean fits(Map<String, String> p, JSONObject product, String key) {
		String wanted = p.get(key);
		return wanted == null || wanted.equals("") || wanted.equals(product.optString(key));
	}

	/** The values of field that the found products have, in the order of values. */
	private static JSONArray facet(List<JSONObject> found, String field, List<JSONObject> values, String idKey, String nameKey) throws JSONException {
		JSONArray facet = new JSONArray();
		for (JSONObject value : values) {
			String id = value.getString(idKey);
			if (find(found, field, id) != null) {
				facet.put(new JSONObject().put(idKey, id).put("display_name", value.getString(nameKey)));
			}
		}
		return facet;
	}

	private static List<JSONObject> page(List<JSONObject> all, int start, int limit) {
		int from = Math.min(Math.max(start, 0), all.size());
		return all.subList(from, Math.min(from + Math.max(limit, 0), all.size()));
	}

	private static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject each : list) {
			if (each.optString(key).equals(value)) {
				return each;
			}
		}
		return null;
	}

	private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject picked = new JSONObject();
		for (String key : keys) {
			if (from.has(key)) {
				picked.put(key, from.getString(key));
			}
		}
		return picked;
	}

	private static int number(Map<String, String> p, String key, int otherwise) {
		try {
			return Integer.parseInt(p.get(key).trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	/** Whether raw ends in "&sign=" plus the lowercase hex MD5 of the UTF-8 text before it. */
	private static boolean signed(String raw) throws Exception {
		int at = raw.lastIndexOf("&sign=");
		if (at < 0) {
			return false;
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(raw.substring(0, at).getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString().equals(raw.substring(at + "&sign=".length()));
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : raw.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
			}
		}
		return params;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	/** A small plain PNG or JPEG, its colour taken from the id. */
	private static byte[] image(String id, String format) throws IOException {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 16 * 16; i++) {
			image.setRGB(i % 16, i / 16, id.hashCode() * 2654435 & 0xffffff);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void json(HttpExchange exchange, JSONObject reply) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void html(HttpExchange exchange, int status, String title, String body) throws IOException {
		send(exchange, status, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}

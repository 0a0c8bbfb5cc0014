package com.bh.deal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Network state and the JSON requests to the API.
 *
 */
public class NetWorkUtil {

	private static final int TIMEOUT = 10000;

	/**
	 * Whether there is an active, connected network.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) BaseApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The reply as JSON, or null on any failure.
	 */
	public static JSONObject doGet(String url) {
		return request(url, false);
	}

	/**
	 * POSTs the url's query as a form body to the url without it; the reply as JSON, or null on
	 * any failure.
	 */
	public static JSONObject doPost(String url) {
		return request(url, true);
	}

	private static JSONObject request(String url, boolean post) {
		try {
			String body = null;
			if (post) {
				int query = url.indexOf('?');
				body = url.substring(query + 1);
				url = url.substring(0, query);
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			String reply = scanner.next();
			scanner.close();
			return new JSONObject(reply);
		} catch (Exception e) {
			return null;
		}
	}

}

package com.bh.deal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Stored user, device and visit values, and the query parts and signature the API requests carry.
 *
 */
public class Utils {

	private static final String USER_PREF = "userInfo";
	private static final String VISITOR_ID = "visitor_id";
	private static final String SESSION_ID = "session_id";
	private static final String LOAD_IMAGE_TYPE = "load_image_type";

	/**
	 * The preference file of that name, of BaseApplication.
	 */
	private static SharedPreferences getPref(String name) {
		return BaseApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static String getInfo(String key, String defValue) {
		return getPref(Constants.USER_INFO_PREF).getString(key, defValue);
	}

	private static void setInfo(String key, String value) {
		getPref(Constants.USER_INFO_PREF).edit().putString(key, value).commit();
	}

	private static String getUserInfo(String key, String defValue) {
		return getPref(USER_PREF).getString(key, defValue);
	}

	public static void setDeviceInfo(String model, String osVersion, String appVersion) {
		setInfo(Constants.USER_DEV_MODE, model);
		setInfo(Constants.USER_DEV_OS_VS, osVersion);
		setInfo(Constants.USER_DEV_APP_VS, appVersion);
	}

	/**
	 * "&dev_mode=..&os_version=..&app_version=..", the stored values URL-encoded.
	 */
	public static String getDeviceInfo() {
		return "&dev_mode=" + Uri.encode(getInfo(Constants.USER_DEV_MODE, Constants.USER_DEV_MODE_DEF))
				+ "&os_version=" + Uri.encode(getInfo(Constants.USER_DEV_OS_VS, Constants.USER_DEV_OS_VS_DEF))
				+ "&app_version=" + Uri.encode(getInfo(Constants.USER_DEV_APP_VS, Constants.USER_DEV_APP_VS_DEF));
	}

	/**
	 * "0" until the server gave one.
	 */
	public static String getVisitorId() {
		return getInfo(VISITOR_ID, "0");
	}

	public static void setVisitorId(String visitorId) {
		setInfo(VISITOR_ID, visitorId);
	}

	/**
	 * "0" until the server gave one.
	 */
	public static String getSessionId() {
		return getInfo(SESSION_ID, "0");
	}

	public static void setSessionId(String sessionId) {
		setInfo(SESSION_ID, sessionId);
	}

	public static void setSessionDate(String sessionDate) {
		setInfo(Constants.USER_SESSION_DATE, sessionDate);
	}

	/**
	 * "0" when nobody is logged in (never logged in, or logged out).
	 */
	public static String getUserId() {
		return getUserInfo("user_id", "0");
	}

	public static boolean isLogin() {
		return !getUserId().equals("0");
	}

	public static String getUserName() {
		return getUserInfo("user_name", "");
	}

	public static String getEmail() {
		return getUserInfo("email", "");
	}

	/**
	 * The picture's image id, "" when none.
	 */
	public static String getUserPicture() {
		return getUserInfo("image", "");
	}

	/**
	 * Who asks: "&user_id=..&visitor_id=..&session_id=..".
	 */
	public static String addLogInfo() {
		return "&user_id=" + getUserId() + "&visitor_id=" + getVisitorId() + "&session_id=" + getSessionId();
	}

	/**
	 * The app's own facts: name, os, country and version code.
	 */
	public static String addAnalyInfo() {
		return "&app_name=deal&os=android&app_country=" + StringConstants.COUNTRY + "&vc=" + getVersionCode();
	}

	/**
	 * The url plus "&sign=", the lowercase hex MD5 of the UTF-8 bytes of everything after the first
	 * '?', so every parameter must be in the url before this is called.
	 */
	public static String createSignature(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					url.substring(url.indexOf('?') + 1).getBytes("UTF-8"));
			return url + "&sign=" + String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static int getVersionCode() {
		return VersionUtil.getPackageInfo().versionCode;
	}

	public static String getVersionName() {
		return VersionUtil.getVersionName();
	}

	/**
	 * The SDK level the app runs on.
	 */
	public static int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * "small" or "big" pictures; "big" until set.
	 */
	public static String getLoadImageType() {
		return getInfo(LOAD_IMAGE_TYPE, "big");
	}

	public static void setLoadImageType(String loadImageType) {
		setInfo(LOAD_IMAGE_TYPE, loadImageType);
	}

	/**
	 * Whether it looks like name@domain.tld.
	 */
	public static boolean checkEmail(String email) {
		return email.matches("[\\w.%+-]+@([\\w-]+\\.)+[A-Za-z]{2,}");
	}

}
